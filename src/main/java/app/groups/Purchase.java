/*
 * Represents one purchase and resolves what it refers to. It is created from a product whose store
 * details are loaded, from a ProductUpgrade, or by a subclass restoring stored fields such as
 * time, type, order id and the store's product id; subclasses supply the group, document and
 * upgrade ids. Group, document, product and upgrade are looked up lazily through the current app
 * context's page config, and all but the group are cached once found. The first two constructors
 * set purchaseType to 3 for sku state 3, 2 for upgrades, and otherwise 1 or 0 from the product's
 * consumable flag.
 */
package app.groups;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.DictionarySkuMapping;
import com.obnomex.paylib.PayProvider;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateFormatter;
import app.userissues.UserIssuesModel;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Purchase {
	/**
	 * Orders by purchaseTime descending, comparing instead of subtracting so large longs cannot
	 * overflow an int result.
	 */
	public final static Comparator<Purchase> NEWEST_FIRST = new Comparator<Purchase>()
	{
		public int compare(final Purchase p1, final Purchase p2)
		{
			return p1.purchaseTime > p2.purchaseTime ? -1 : p1.purchaseTime < p2.purchaseTime ? 1 : 0;
		}
	};
	
	protected long purchaseTime;
	protected int purchaseType;
	public AboProduct product;
	public Issue document;
	public SkuItem sku;
	protected Date purchaseDate;
	
	public abstract int getDocumentId();

	public abstract long getExternalId();

	public abstract boolean isProxyPurchase();

	public abstract int getGroupId();
	
	public abstract int getUpgradeId();
	
	public String getAdditionalData() {
		return null;
	}
	

	
	/** mapping */
	protected String storeProduct;
	/** order id */
	protected String orderId;
	protected String originalProduct;

	protected boolean subscription = false;
	protected boolean pending;
	
	/**
	 * Throws IllegalArgumentException while the product's skuDetails is null, so its SKU load must
	 * have finished first. Example: sku state 3 gives type 3 and a subscription; otherwise a
	 * consumable product gives 1 and a non-consumable one 0.
	 */
	public Purchase(AboProduct product, Issue document){
		this.product = product;
		this.document = document;
		if ((sku = product.skuDetails) == null) {
			throw new IllegalArgumentException();
		}
		this.purchaseTime = System.currentTimeMillis();
		
		if(sku.getState() == 3){
			this.purchaseType = 3;
		}else{
			this.purchaseType = product.consumable ? 1 : 0;
		}
		
		this.storeProduct = this.product.productId;
		this.subscription = (this.purchaseType == 3 ? true : false);
	}
	
	/**
	 * Takes its document from the upgrade and always gets type 2; product stays null and
	 * subscription false.
	 */
	public Purchase(ProductUpgrade upgrade){
		this.product = null;
		this.skuObject = upgrade;

		this.document = skuObject.getIssue();
		if ((sku = skuObject.skuDetails) == null) {
			throw new IllegalArgumentException();
		}
		this.purchaseTime = System.currentTimeMillis();
		this.purchaseType = 2;
		this.storeProduct = this.skuObject.productId;
	}

	/**
	 * Used when restoring; with no SkuItem the price methods return null or -1. When a SKU mapping
	 * is set it must be a DictionarySkuMapping, and storeProduct becomes the original SKU it maps
	 * back to.
	 */
	protected Purchase(final long purchasedate, final int purchaseType, final String proxyOrderId, final String originalStoreProduct) {
		this.purchaseTime = purchasedate;
		this.purchaseType = purchaseType;

		this.sku = null;

		this.originalProduct = originalStoreProduct;
		this.orderId = proxyOrderId;

		this.storeProduct = PayProvider.getSkuMapping() != null ? ((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(originalStoreProduct) : originalStoreProduct;
		this.subscription = (this.purchaseType == 3 ? true : false);
	}
	
	public Date getPurchaseDate() {
		// Cached from the document's date on first call; stays null, and is retried, while no
		// document is known; purchaseTime is not used as a fallback.
		if(this.purchaseDate == null && this.document != null){
			this.purchaseDate = this.document.getDate();
		}
		
		return this.purchaseDate;
	}
	
	public int getSubscriptionPeriod() {
		// Reads only an already resolved product and gives -1 otherwise; it does not call
		// getProduct.
		if(this.product != null){
			return this.product.subscriptionPeriod;
		}
		return -1;
	}
	
	public AboProduct getProduct() {
		if(this.product != null){
			return this.product;
		}
		
		// Looks the product up in the group by storeProduct; a null result is not cached, so a
		// later call tries again.
		Group group = getGroup();
		if(group != null){
			this.product = group.getProduct(storeProduct);
		}
		
		return this.product;
	}
	
	
	protected ProductUpgrade skuObject;
	public ProductUpgrade getUpgrade() {
		// Fetched by getUpgradeId only when an app context with a page config exists; otherwise
		// null is returned and retried next time.
		if(this.skuObject == null){
			if(App.get().getCurrentAppContext() != null  && App.get().getCurrentAppContext().getPageConfig() != null){				
				this.skuObject = App.get().getCurrentAppContext().getPageConfig().getUpgrade(getUpgradeId());
			}
		}
		return this.skuObject;
	}
	
	
	public int getKeyVersion() {
		return -1;
	}
	
	/**
	 * Not cached: prefers the document's group and otherwise looks up getGroupId in the page
	 * config, returning null without one.
	 */
	public Group getGroup() {
		Group group = null;
		if(this.document != null){
			group = this.document.getGroup();
			
		}else if(App.get().getCurrentAppContext() != null  && App.get().getCurrentAppContext().getPageConfig() != null){
			group = App.get().getCurrentAppContext().getPageConfig().getGroup(getGroupId());
		}
		return group;
	}
	/**
	 * Lookup order: cached document, page config by getDocumentId, the user issues model, then for
	 * a non-consumable product the group's latest issue for it. Without an app context and page
	 * config it returns null without trying any of them.
	 */
	public Issue getIssue() {
		if(this.document != null){
			return this.document;
		}
		
		if(App.get().getCurrentAppContext() != null  && App.get().getCurrentAppContext().getPageConfig() != null){
			int id = getDocumentId();
			this.document = App.get().getCurrentAppContext().getPageConfig().getDocument(id);
			UserIssuesModel userIssuesModel = App.get().getUserIssuesManager().getUserIssuesModel();
			
			// doc does not exist yet, user issues
			if(this.document == null && userIssuesModel != null){
				this.document = userIssuesModel.getIssue(id);
			}
			// latest issue of the group for non consumable products
			if(this.document == null){
				Group group = getGroup();
				AboProduct aboProduct = getProduct();
				if(group != null && aboProduct != null){
					if(!aboProduct.isConsumable()){
						this.document = group.findLatestIssueFor(aboProduct);
					}
				}
			}
			return this.document;
		}
		
		return null;
		
	}

	public String getProductSku() {
		return this.sku != null ? this.sku.getStoreSku() : this.originalProduct;
	}
	public String getStoreProduct() {
		return this.storeProduct;
	}
	public String getPrice() {
		return this.sku != null ? Double.toString(this.sku.getPriceValue())
			: null;
	}

	/** optional currency */
	public String getCurrency() {
		return this.sku != null ? this.sku.getCurrencyCode() : null;
	}

	/** price, >=0 if known */
	public double getPriceValue() {
		return this.sku != null ? this.sku.getPriceValue() : -1D;
	}
	/** timestamp */
	public long getPurchaseTime() {
		return this.purchaseTime;
	}
	public int getPurchaseType() {
		return this.purchaseType;
	}
	/** transaction id or proxy order id */
	public String getOrderId() {
		return this.orderId;
	}
	
	public boolean isConsumable() {
		if(subscription){
			return false;
		}
		
		// Without a SkuItem, type 1 means consumable and type 2 defers to the product's flag when
		// one is loaded; every other case is false. Example: a restored purchase of type 0 gives
		// false.
		return this.sku != null ? this.sku.getState() == 1 : this.getPurchaseType() == 1 ? true : this.getPurchaseType() == 2 && this.product != null ? this.product.consumable : false;
	}
	
	public boolean isSubscription() {
		return subscription;
	}

	/** the product id the store knows, after the SKU mapping */
	public String getProductId() {
		return this.storeProduct;
	}

	/** the store's purchase token */
	public String getOriginalProduct() {
		return this.originalProduct;
	}

	/** status of the purchase record's format; -1 for none */
	public int getStatus() {
		return -1;
	}

	public int getStateCode() {
		return 0;
	}

	/**
	 * 0 when no document is attached; getIssue is not called to resolve one.
	 */
	public int getKind() {
		return this.document != null ? this.document.kind : 0;
	}

	public int getPurchaseKind() {
		return this.document != null ? this.document.purchaseKind : 0;
	}

	public long getTimestamp() {
		return this.purchaseTime;
	}

	/** whether the purchase is complete and may be handed to the access checks */
	public boolean isReady() {
		return !this.pending;
	}
	
	/**
	 * With the base getKeyVersion of -1, a non-proxy purchase is valid only if a subclass reports
	 * key version 0 or 1.
	 */
	public boolean isValid() {
		// proxy purchases are treated as valid
		if(this.isProxyPurchase()){
			return true;
		}
		if(this.getKeyVersion() == 1 || this.getKeyVersion() == 0){
			return true;
		}
		this.getKeyVersion();
		this.getKeyVersion();
		return false;
	}
	
	public void setPending(boolean b) {
		this.pending = b;
	}

	public boolean isPending() {
		return pending;
	}
	
	/**
	 * Writes only time, order id, original store product and type; product, document and sku are
	 * not included.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("purchaseTime", this.purchaseTime);
		
		o.put("orderId", this.orderId);
		o.put("originalStoreProduct", this.originalProduct);
		
		o.put("purchaseType", this.purchaseType);
		
		return o;
	}
	
	protected static SimpleDateFormat dateFormat = new DateFormatter("ddMMyyyy");

}
