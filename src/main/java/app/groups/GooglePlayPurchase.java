/*
 * Models a store purchase whose details travel in one payload string. The constructors taking a
 * product or an upgrade pack the purchase's fields into "&"-separated text, and the constructor
 * taking a timestamp, order id, token and payload parses that text back in the same field order.
 * toJson writes the token and payload, and fromJson hands them to the parsing constructor, so a
 * stored purchase is rebuilt from its payload. The getters prefer values from the parent class or
 * the linked sku and fall back to the fields packed into or parsed from the payload.
 */
package app.groups;

import com.obnomex.p4p.core.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchase extends Purchase {

	protected int subscriptionPeriod;

	protected String appToken;
	protected String payload;
	protected double price = Double.NaN;
	protected String currency;
	/**
	 * Constructor. Use it to create a new object in the App process.
	 */
	public GooglePlayPurchase(AboProduct ap, Issue i) {
		super( ap,  i);

		// Any exception stops the build where it is thrown and is dropped. Fields set so far keep
		// their values, and payload stays null because it is assigned only at the end.
		try {
			//format version
			StringBuilder sb = new StringBuilder();
			sb.append('1'); // wird upgedated wenn was ge√§ndert wird beim Lesen
		
			// status format dependent
			format = 0;
			sb.append('&').append(format);
			appNumber = App.get().getApiParams().getVersionCode();
			sb.append('&').append(appNumber);
			sb.append('&').append(purchaseType);
			purchaseDate = document.getDate();
			// dateFormat is shared, so formatting runs under its lock; the text goes into the
			// payload as it is, without URL encoding.
			synchronized (dateFormat) {
				purchaseDateText = dateFormat.format(purchaseDate);
			}
			sb.append('&').append(purchaseDateText);
			purchaseKind = document.purchaseKind;
			sb.append('&').append(purchaseKind);
			typeCode = document.getIssueType().typeCode;
			sb.append('&').append(typeCode);
			kind = document.kind;
			sb.append('&').append(kind);
			documentVersion = document.version;
			sb.append('&').append(documentVersion);
			// Slot 9 holds the subscription period here, while the upgrade constructor writes
			// stateCode into the same slot.
			subscriptionPeriod = product.subscriptionPeriod;
			sb.append('&').append(subscriptionPeriod);
			// URL encoding turns any '&' into %26, so an encoded value cannot split the payload; a
			// null currency or app value becomes an empty field.
			sb.append('&').append(URLEncoder.encode(storeProduct, "utf-8"));
			price = sku.getPriceValue();
			sb.append('&').append(price);
			currency = sku.getCurrencyCode();
			sb.append('&').append((currency == null) ? "" : URLEncoder.encode(currency, "utf-8"));
			appKey = App.get().getApiParams().getApplicationId();
			sb.append('&').append((appKey == null) ? "" : URLEncoder.encode(appKey, "utf-8"));
			appToken = App.get().getApiParams().getAppId();
			sb.append('&').append((appToken == null) ? "" : URLEncoder.encode(appToken, "utf-8"));
			appSecret = App.get().getApiParams().getUdid();
			sb.append('&').append((appSecret == null) ? "" : URLEncoder.encode(appSecret, "utf-8"));
			payload = sb.toString();

		} catch (Throwable e) {
		}
	}

	public GooglePlayPurchase(ProductUpgrade f) {
		super(f);

		try {
			//format version
			StringBuilder sb = new StringBuilder();
			sb.append('1'); // wird upgedated wenn was geaendert wird beim Lesen
		
			// status format dependent
			format = 0;
			sb.append('&').append(format);
			appNumber = App.get().getApiParams().getVersionCode();
			sb.append('&').append(appNumber);
			sb.append('&').append(purchaseType);
			purchaseDate = document.getDate();
			synchronized (dateFormat) {
				purchaseDateText = dateFormat.format(purchaseDate);
			}
			sb.append('&').append(purchaseDateText);
			// Purchase kind and type code come from the upgrade's product type rather than from
			// the document.
			purchaseKind = f.getProductType().purchaseKind;
			sb.append('&').append(purchaseKind);
			typeCode = f.getProductType().typeCode;
			sb.append('&').append(typeCode);
			kind = document.kind;
			sb.append('&').append(kind);
			documentVersion = document.version;
			sb.append('&').append(documentVersion);
			// The parser reads slot 9 back as stateCode only when purchaseType is 2, and as the
			// subscription period otherwise.
			stateCode = f.stateCode;
            sb.append('&').append(stateCode);
			sb.append('&').append(URLEncoder.encode(storeProduct, "utf-8"));
			price = sku.getPriceValue();
			sb.append('&').append(price);
			currency = sku.getCurrencyCode();
			sb.append('&').append((currency == null) ? "" : URLEncoder.encode(currency, "utf-8"));
			appKey = App.get().getApiParams().getApplicationId();
			sb.append('&').append((appKey == null) ? "" : URLEncoder.encode(appKey, "utf-8"));
			appToken = App.get().getApiParams().getAppId();
			sb.append('&').append((appToken == null) ? "" : URLEncoder.encode(appToken, "utf-8"));
			appSecret = App.get().getApiParams().getUdid();
			sb.append('&').append((appSecret == null) ? "" : URLEncoder.encode(appSecret, "utf-8"));
			payload = sb.toString();

		} catch (Throwable e) {
		}
	}

	public GooglePlayPurchase(long timeStamp, String orderId, String token, String originalProduct, String payload, boolean subscription) throws UnsupportedEncodingException, ParseException {
		super(timeStamp, -1, orderId, originalProduct);

		// Format:
		// 0	a__version<integer>&
		// 1	a__formatSpecificStatus<integer>&
		// 2	appNumber<integer>&
		// 3	purchaseType<integer>&
		// 4	purchaseDateText<integer>&
		// 5	purchaseKind<integer>&
		// 6	typeCode<integer>&
		// 7	docKind<integer>&
		// 8	docVersion<integer>&
		// 9 1.	subscriptionPeriodMonths<integer>&
		//9 2.	stateCode<integer>&
		// 10	originalProduct<url encoded: integer>&
		// 11	price<number of currency>&
		// 12	currence<url encoded>&
		// 13	appKey<url encoded>&
		// 14	appToken<url encoded>&
		// 15	appSecret<url encoded>

		super.subscription = subscription;
		
		gpToken = token;

		if (payload != null) {
			// The payload may be prefixed by the product id plus one separator character. For
			// example, originalProduct "abc" and payload "abc&1&0&..." leave "1&0&...". The length
			// check stops an empty id, which every string starts with, from cutting off the first
			// character.
			if (payload.startsWith(originalProduct) && originalProduct.length() > 0) {
				payload = payload.substring(originalProduct.length() + 1);
			}
			this.payload = payload;

			// String.split drops trailing empty fields, so when the last values are empty fewer
			// fields come back and a later fields[i++] throws ArrayIndexOutOfBoundsException; a
			// non-numeric field throws NumberFormatException.
			String[] fields = payload.split("&");
			int i = 0;

			// Slot 0, the format version, is read only to move past it; the values that follow
			// must sit in the order in which the building constructors wrote them.
			int version = Integer.parseInt(fields[i++]);
			format = Integer.parseInt(fields[i++]);
			appNumber = Integer.parseInt(fields[i++]);
			purchaseType = Integer.parseInt(fields[i++]);

			purchaseDateText = fields[i++]; 
			synchronized (dateFormat) {
				purchaseDate = dateFormat.parse(purchaseDateText);
			}
			purchaseKind = Integer.parseInt(fields[i++]);
			typeCode = Integer.parseInt(fields[i++]);
			kind = Integer.parseInt(fields[i++]);
			documentVersion = Integer.parseInt(fields[i++]);

			
			if (purchaseType == 2) {
				stateCode = Integer.parseInt(fields[i++]);
				} else {
				subscriptionPeriod = Integer.parseInt(fields[i++]);
			}
			storeProduct = URLDecoder.decode(fields[i++], "utf-8");
			price = Double.parseDouble(fields[i++]);
			currency = URLDecoder.decode(fields[i++], "utf-8");
			appKey = URLDecoder.decode(fields[i++], "utf-8");
			appToken = URLDecoder.decode(fields[i++], "utf-8");
			appSecret = URLDecoder.decode(fields[i++], "utf-8");

		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Adds the token and the whole payload, which fromJson needs to rebuild the purchase.
		JSONObject json = super.toJson();
		json.put("gpToken", gpToken);
		json.put("payload", payload);
		return json;
	}

	/**
	 * Missing keys read as empty strings or 0. An empty payload fails in Integer.parseInt, and
	 * that or any other failure returns null instead of throwing.
	 */
	public static GooglePlayPurchase fromJson(String json) {
		try {
			JSONObject js = new JSONObject(json);
			long purchaseTime = js.optLong("purchaseTime");
			String orderId = js.optString("orderId");
			String gpToken = js.optString("gpToken");
			String originalStoreProduct = js.optString("originalStoreProduct");
			String payload = js.optString("payload");
			GooglePlayPurchase p = new GooglePlayPurchase(purchaseTime, orderId, gpToken, originalStoreProduct, payload, false);
			// subscription is passed as false and then set from the parsed payload, where
			// purchaseType 3 marks a subscription.
			p.subscription = p.purchaseType == 3;
			return p;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * @param p
	 * @return true, if both purchases describe the same product and date.
	 */
	public boolean isSameAs(Purchase p) {
		// When typeCode is 0 or more, p must be a GooglePlayPurchase because that branch casts it;
		// a negative typeCode compares purchase kinds instead.
		if (purchaseType != p.purchaseType) return false;
		if (!purchaseDate.equals(p.purchaseDate)) return false;
		if ( typeCode < 0 ) {
			if ( purchaseKind != p.getPurchaseKind() ) return false;
		} else {
			if ( typeCode != ((GooglePlayPurchase)p).typeCode ) return false;			
		}
		if (!storeProduct.equals(p.storeProduct)) return false;
		return true;
	}

	public void fillFromBillingPurchase(com.android.billingclient.api.Purchase gpPurchase) {
		gpToken = gpPurchase.getPurchaseToken();
		orderId = gpPurchase.getOrderId();
		// Only the first SKU of the billing purchase is kept; an empty SKU list throws
		// IndexOutOfBoundsException.
		originalProduct = gpPurchase.getSkus().get(0);
		purchaseTime = gpPurchase.getPurchaseTime();
	}

	public void copyFrom(Purchase p) {
		gpToken = p.getOriginalProduct();
		orderId = p.getOrderId();
		originalProduct = p.getProductId();
		purchaseTime = p.purchaseTime;
	}

	@Override
	public int getSubscriptionPeriod() {
		int spm = super.getSubscriptionPeriod();
		// When the parent class returns a negative period, the one packed into or parsed from the
		// payload is returned.
		return ( spm < 0 ) ? subscriptionPeriod : spm;
	}

	@Override
	public int getStatus() {
		return format;
	}

	@Override
	public int getStateCode() {
		return stateCode;
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public long getTimestamp() {
		// The value comes from the app's truncated date, not from purchaseTime.
		return App.get().getTruncatedDate().getTime();
	}

	@Override
	public String getOriginalProduct() {
		// The sku's extra value wins; without a sku the Google Play token is returned.
		if ( sku != null ) return sku.getExtra();
		return gpToken;
	}

	@Override
	public int getPurchaseKind() {
		return purchaseKind;
	}

	@Override
	public String getPrice() {
		
		String price = null;
		
		// String.valueOf of a double is never empty, so with a sku its price is returned. Without
		// one the stored price is returned, which reads "NaN" when no price was set.
		if (sku != null) {
			price = String.valueOf(sku.getPriceValue());
		}
		
		if (price != null && (price.length() != 0 || Double.isNaN(this.price))) {
			return price;
		}
		
		return String.valueOf(this.price);
	}


	@Override
	public String getCurrency() {
		String s = super.getCurrency();
		// Falls back to the payload currency when the parent class gives null or an empty string.
		return (s == null || s.length() == 0) ? currency : s;
	}

	@Override
	public double getPriceValue() {
		double d = super.getPriceValue();
		// A negative parent price falls back to the stored price, which is NaN when none was set.
		return d < 0 ? this.price : d;
	}

	@Override
	public boolean isReady() {
		return this instanceof SubscriptionPurchase;
	}
	
	@Override
	public int getDocumentId() {
		// getIssue asks this for the id: only a purchase made on an issue knows it
		return document != null ? document.getId() : -1;
	}

	@Override
	public long getExternalId() {
		return -1;
	}

	@Override
	public boolean isProxyPurchase() {
		return false;
	}

	@Override
	public int getGroupId() {
		if (document != null) return document.getGroupId();
		// getProduct asks getGroup, which asks this: the store's product is looked up in the page config
		AboProduct p = product != null || App.get().getCurrentAppContext() == null || App.get().getCurrentAppContext().getPageConfig() == null
				? product : App.get().getCurrentAppContext().getPageConfig().findProduct(storeProduct);
		return p != null && p.getGroup() != null ? p.getGroup().getId() : -1;
	}

	@Override
	public int getUpgradeId() {
		return skuObject != null ? skuObject.getId() : -1;
	}

	@Override
	public String toString() {
		return "GooglePlayPurchaseTag={Payload=" + payload + '}';
	}
	protected String gpToken;
	/**
	 * Stays -1 until a building or parsing constructor sets it; getStatus returns it.
	 */
	protected int format = -1;
	protected int appNumber;
	protected String purchaseDateText;
	protected int purchaseKind;
	protected int typeCode;
	protected int kind;
	protected int documentVersion;
	protected String appKey;
	protected String appSecret;
	protected int stateCode;
}
