/*
 * Holds one product's SKU with its state, price and title. Only one SKU form is given in the
 * constructor, and the other is derived when first asked for through the shared skuMapping, then
 * cached.
 */
package com.obnomex.paylib;

public class SkuItem
{
  protected String extra;
  protected String storeSku;
  protected String sku;
  protected String originalStoreProductId;

  public int getState()
  {
    return state;
  }

  public final static int STATE_AVAILABLE = 1;
  public final static int STATE_PURCHASED = 2;
  
  /**
   * Holds STATE_AVAILABLE or STATE_PURCHASED, or any other value the constructor was given.
   */
  protected int state;
  protected String price = "--";
  protected String currencyCode;
  protected double priceValue;
  protected String localizedPrice;
  protected String title;
  /**
   * Shared by all items and set by PayLibInitializer or PayProvider.setSkuMapping. The getters
   * cast it to DictionarySkuMapping, so it must be of that type.
   */
  static SkuMapping skuMapping;
  protected Object payload;

  public SkuItem(String sku, int state, boolean isStoreSku)
    {
      // isStoreSku decides which field takes the value; the other stays null until a getter
      // derives it.
      if(isStoreSku)
         storeSku = sku;
      else
        this.sku = sku;
      this.state = state;
    }

  public String getCurrencyCode()
  {
    return currencyCode;
  }

  public String getLocalizedPrice() {
    return localizedPrice;
  }

  public String getExtra() {
    return extra;
  }

  public String getSku() {

    // Without a mapping, storeSku is returned but not cached, so a mapping set later still
    // applies.
    if(sku == null){
      if(skuMapping != null) {
        sku = ((DictionarySkuMapping) skuMapping).toOriginalSku(storeSku);
        return sku;
      }
      return storeSku;
    }

    return sku;
  }

  public Object getPayload()
  {
    return payload;
  }

  public String getOriginalStoreProductId()
  {
    return originalStoreProductId;
  }

  public double getPriceValue()
  {
    return priceValue;
  }

  public String getStoreSku()
  {
    // Same rule as getSku in the other direction: the derived value is cached only when a mapping
    // exists.
    if(storeSku == null){
      if(skuMapping != null)
        storeSku = ((DictionarySkuMapping) skuMapping).toLowerSku(sku);
      else
        return sku;
    }
    return storeSku;
  }

  public String getTitle()
  {
    return title;
  }

  /**
   * The state changes only when it matches the flag: true turns PURCHASED into AVAILABLE, and
   * false turns AVAILABLE into PURCHASED. Any other state is left alone.
   */
  public void toggleState(boolean activePurchased)
  {
    if (activePurchased) {
      if (state == STATE_PURCHASED)
        state = STATE_AVAILABLE;
    } else {
      if (state == STATE_AVAILABLE)
        state = STATE_PURCHASED;
    }
  }

  public void setExtra(String extras)
  {
    this.extra = extras;
  }

  public void setPayload(Object payload)
  {
    this.payload = payload;
  }

  public void setOriginalStoreProductId(String id)
  {
    originalStoreProductId = id;
  }

  public void setPrice(String price, String currencyCode, double priceValue)
  {
    this.price = price;
    this.currencyCode = currencyCode;
    // localizedPrice takes the currency code argument, not the price string.
    localizedPrice = currencyCode;
    this.priceValue = priceValue;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  @Override
  public String toString() {
    // Reads the fields directly, so a SKU form not yet derived shows as null.
    return "SkuItem{" +
            "mSKU='" + sku + '\'' +
            ", mPrice='" + price + '\'' +
            ", mCurrencyCode='" + currencyCode + '\'' +
            ", mPriceVal=" + priceValue +
            ", mOriginalStoreProductId='" + originalStoreProductId + '\'' +
            ", mStoreSku='" + storeSku + '\'' +
            '}';
  }

}
