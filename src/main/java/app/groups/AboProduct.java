/*
 * Models one purchasable product of a group and classifies it by its subscription period into a
 * numeric type and a consumable flag. Products come from the public constructor, from a group's
 * JSON through readProduct, from a document's JSON through readProductForDocument or
 * fromJsonObject, or from the binary cache through readFields, and go back out through writeFields
 * and toJson. Store details are fetched in batches: scheduleSkuLoad queues the product in a shared
 * static SkuWatcher and posts one delayed SkuRequestTask, which hands every queued id to
 * PayProvider; the watcher then fills skuDetails and posts a completion event for each product.
 */
package app.groups;

import app.types.ProductTypes;
import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppPolicy;
import com.obnomex.paylib.PayProvider;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateFormatter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AboProduct {
	/**
	 * Used only by the JSON readers below, which set the fields themselves; anything they do not
	 * set keeps the Java default, so available is 0 and productId null until parsed.
	 */
	private AboProduct(){

	}
	
	/** unique identifer within the list of products */
	protected String productId;
	
	/** number of subscription days */
	protected int subscriptionPeriod;
	
	/** subscription type  */
	protected int type;
	
	/**
	 * isAvailable is true only above zero; the public constructor sets 1 and toJson omits the key
	 * at that value.
	 */
	protected int available;
	
	/**
	 * Derived from the period in the public constructor and in readProduct; readProductForDocument
	 * and fromJsonObject default it to false.
	 */
	protected boolean consumable = false;

	/**
	 * Store details for productId; null until a SkuWatcher matches this product, and Purchase's
	 * product constructor throws while it is null.
	 */
	protected SkuItem skuDetails;
	/**
	 * Kept non-null: toJson calls length() on it and writeFields writes it with writeUTF, so
	 * readers keep the empty default when the key is missing.
	 */
	protected String sapId = "";
	
	protected Group group;
	/**
	 * Set only for products built for a document; null for group products.
	 */
	protected Issue document;
	
	/**
	 * Sets available to 1 and derives type and consumable with the same table readProduct applies
	 * after parsing, so a change here must be made there too; productId must not be null for
	 * period 1 or the default branch, which call methods on it.
	 */
	public AboProduct(Group group, String productId, int period){
		this.group = group;
		this.productId = productId;
		this.available = 1;
		
		this.subscriptionPeriod = period;
		switch(period){
		case 1:
			this.type = 2;
			
			// Example: id "news1234_56_78" matches DATE_SUFFIX_REGEX and is not consumable; id
			// "news" does not match and is consumable; both get type 2.
			this.consumable = !productId.matches(DATE_SUFFIX_REGEX);
			break;
		case 30:
			this.type = 4;
			this.consumable = true;
			break;
		case 60:
			this.type = 5;
			this.consumable = true;
			break;
		case 90:
			this.type = 6;
			this.consumable = true;
			break;
		case 180:
			this.type = 7;
			this.consumable = true;
			break;
		case 365:
			this.type = 8;
			this.consumable = true;
			break;
		default:
			// Example: a probe id in a group whose properties report 3 issues gets type 1; a count
			// of 0 or below gives type 10.
			if(isProbeAbo(productId)){
				int issueCount = this.group.groupProperties.getIssueCount();
				if(issueCount == 1){
					type = 1;
				}else if(issueCount > 0){
					type = 1;
				}else{
					type = 10;
				}
			}else{
				// A non-probe id with the SAP prefix gets type 2 whatever its period; otherwise an
				// unlisted positive period such as 14 gives 9, and zero or a negative period gives
				// 10.
				if(isSapSku(this.productId)){
					this.type = 2;
				}else if(this.subscriptionPeriod > 0){
					this.type = 9;
				}else{
					this.type = 10;
				}
			}
			this.consumable = true;
			break;
		}
	}
	
	/**
	 * Package constructor for a document's product; only group and document are set, so productId
	 * stays null and available 0 until the caller fills them.
	 */
	AboProduct(Group group, Issue doc) {
		this.group = group;
		this.document = doc;
	}

	public static boolean isCouponCode(String productId) { 
 
		App.get().getPolicy();
		// matches needs the whole id to fit, so the second test accepts exactly eight ASCII
		// letters or digits, e.g. "Ab3dE5g7", but not a seven or nine character id.
		return productId.startsWith("COUPON-") || productId.matches("([[A-Z][a-z][0-9]]){8}");
	}
	
	public static boolean isSapSku(String productId){ 
		if(productId == null) return false;
		App.get().getPolicy();
		// The prefix comparison is case-sensitive.
		return productId.startsWith(AppPolicy.Defaults.sapSkuPrefix);
	}
	
	public static boolean isProbeAbo(String productId){
		App.get().getPolicy();
		// Unlike isSapSku, productId must be non-null here, since startsWith is called on it.
		return productId.startsWith("probeAbo.");
	}
	
	public Group getGroup() {
		return group;
	}

	/** id in other products */
	public String getProductId() {
		return productId;
	}

	public SkuItem getSkuDetails() {
		return skuDetails;
	}

	public int getSubscriptionPeriod() {
		return subscriptionPeriod;
	}
	
	public int getType(){
		return this.type;
	}

	public boolean hasSkuDetails(){
		return this.skuDetails != null;
	}

	public boolean isAvailable() {
		return this.available > 0;
	}

	public boolean isConsumable() {
		return this.consumable;
	}

	/**
	 * Shared by every product and holding the batch being collected; SkuRequestTask.run clears
	 * both, which opens the next batch.
	 */
	protected volatile static SkuRequestTask scheduledRequest;
	protected volatile static SkuWatcher pendingWatcher;
	
	/**
	 * Calls made before the delayed task runs all join one pending watcher. Only the first call
	 * posts the task, 300 ms later on the current activity's view. A failure to post is logged
	 * and the next call posts again.
	 */
	public void scheduleSkuLoad(){		
		if(pendingWatcher == null){
			pendingWatcher = new SkuWatcher();
		}
		// The same product can be queued more than once; its id is still requested once, and the
		// watcher matches every copy.
		pendingWatcher.aboProducts.add(this);
		
		if(scheduledRequest == null){
			scheduledRequest = new SkuRequestTask();
			App app = App.get();
			SkuRequestTask task = scheduledRequest;
			// run the request delayed on the ui thread
			try {
				// Posting through the decor view runs the task on the UI thread; this needs a
				// current activity with a window, otherwise the throw is caught below.
				app.getCurrentActivity().getWindow().getDecorView().postDelayed(task, 300);
			} catch (Throwable t) {
				App.logError("P4PLib2", "runOnUiThreadDelayed EX", t);
				scheduledRequest = null;
			}
		}
		
	}
	
	
	/**
	 * Collects the products and bundles of one batch and receives PayProvider's result for them,
	 * matching each by case-insensitive id.
	 */
	public static class SkuWatcher implements PayProvider.PurchaseCallback{
		List<AboProduct> aboProducts = new ArrayList<AboProduct>();
		List<ProductUpgrade> bundles = new ArrayList<ProductUpgrade>();
		
		protected SkuWatcher(){

		}
		
		
		@Override
		public void onSkuDetailsLoaded(List<SkuItem> payItems) {
			if(payItems != null){
			for (int i = 0; i < payItems.size(); i++) {
				SkuItem di = payItems.get(i);
				
				// apply to products
				Iterator<AboProduct> it = this.aboProducts.iterator();
				while(it.hasNext()){
					AboProduct aboProduct = it.next();
					// Every queued product with this id gets the same SkuItem and its own event;
					// matched entries are removed so the loop at the end does not post for them
					// again.
					if(aboProduct.productId.equalsIgnoreCase(di.getSku())){
						aboProduct.skuDetails = di;
						
						EventPoster.post("evAboProductSkuLoadingDone", aboProduct);
						
						it.remove();
					}
				}
				
				// apply to bundles
				Iterator<ProductUpgrade> bIt = this.bundles.iterator();
				while (bIt.hasNext()) {
					ProductUpgrade bundle = bIt.next();
					if (bundle.productId.equalsIgnoreCase(di.getSku())) {
						if (bundle.productId.equalsIgnoreCase(di.getSku())) {
							bundle.skuDetails = di;
						}
						
						EventPoster.post("evBundleSkuLoadingDone", bundle);
						
						bIt.remove();
					}
				}
			}
			}
			
			
			// What remains found no SkuItem, or payItems was null; these still get the completion
			// event so listeners stop waiting, and hasSkuDetails stays false for them.
			for (int i = 0; i < this.aboProducts.size(); i++) {
				EventPoster.post("evAboProductSkuLoadingDone", this.aboProducts.get(i));
				
			}
			for (int i = 0; i < this.bundles.size(); i++) {
				EventPoster.post("evBundleSkuLoadingDone", this.bundles.get(i));
			}
		}
	}
	
	protected static class SkuRequestTask implements Runnable{
		SkuWatcher loader;

		@Override
		public void run() {
			// Clearing both statics before reading the batch means products scheduled from here on
			// start a new watcher and a new posted task instead of joining this one.
			scheduledRequest = null;
			
			this.loader = pendingWatcher;
			
			pendingWatcher = null;
			
			List<String> productIds = new ArrayList<String>();
			
			SkuWatcher l = this.loader;
			for (int i = 0; i < l.aboProducts.size(); i++) {
				String aboProductId = l.aboProducts.get(i).productId;
				// Deduplicates by exact string, so ids differing only in case are both requested
				// even though the watcher matches case-insensitively.
				if(!productIds.contains(aboProductId)){
					productIds.add(aboProductId);
				}
			}
			for (int i = 0; i < l.bundles.size(); i++) {
				String bundleId = l.bundles.get(i).productId;
				if(!productIds.contains(bundleId)){
					productIds.add(bundleId);
				}
			}
			
			// With no PayProvider instance nothing is requested and the watcher is dropped, so its
			// products receive no event.
			if(PayProvider.getInstance() != null){
				PayProvider.getInstance().loadProducts(this.loader, productIds, Locale.getDefault().getCountry());
			}
			
		}
		
	}
	
	
	
	
	// DATE SUFFIX
	private final static DateFormatter DATE_SDF = new DateFormatter("dd-MM-yyyy");
	/**
	 * Expands to a pattern needing four digits, an underscore, two digits, an underscore and two
	 * digits anywhere in the id, e.g. "news1234_56_78".
	 */
	public static final String DATE_SUFFIX_REGEX = ".*yyyy_MM_dd.*".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	// CACHE
	protected final static int VERSION = 1;
	/**
	 * Reads the layout writeFields writes, in the same order: version, type ordinal, period,
	 * available, consumable, productId, sapId. Any other version throws
	 * CacheVersionError.olderVersionError, so a layout change needs a new VERSION.
	 */
	public void readFields(DataInput dataInputStream) throws Exception {
		int v = dataInputStream.readInt();
		
		if(v == VERSION){
			type = ProductTypes.values()[dataInputStream.readInt()];
			subscriptionPeriod = dataInputStream.readInt();
			
			available = dataInputStream.readInt();
			consumable = dataInputStream.readBoolean();
			productId = dataInputStream.readUTF();
			sapId = dataInputStream.readUTF();
		}else{
			throw CacheVersionError.olderVersionError;
		}
		
	}
	
	
	public void writeFields(final DataOutput dataOutputStream) throws IOException {
		dataOutputStream.writeInt(VERSION);
		
		dataOutputStream.writeInt(ProductTypes.ordinalOf(type));
		dataOutputStream.writeInt(subscriptionPeriod);
		
		dataOutputStream.writeInt(available);
		dataOutputStream.writeBoolean(consumable);
		dataOutputStream.writeUTF(productId);
		dataOutputStream.writeUTF(sapId);
	}
	
	
	/**
	 * Omits values equal to the defaults readProductForDocument assumes (type 2, period 1, not
	 * consumable) and available 1, keeping the JSON short; returns null if building it throws.
	 */
	public JSONObject toJson() {
		try {
			JSONObject o = new JSONObject();
			if(type != 2){
				o.put("type", ProductTypes.ordinalOf(type));
			}
			if(subscriptionPeriod != 1){
				o.put("subscriptionPeriod", subscriptionPeriod);
			}
			if(available != 1){
				o.put("available", available);
			}
			if(consumable){
				o.put("consumable", consumable);
			}
			o.put("productId", productId);			
			if(this.sapId.length() > 0){
				o.put("sapId", sapId);
			}
			return o;
		} catch (Throwable t) {

		}
		return null;
	}
	
	/**
	 * Keys match case-insensitively and unknown keys are skipped, including type and consumable,
	 * which are re-derived from the period after parsing; productId must be present.
	 */
	public static AboProduct readProduct(JsonReader reader, Group b) throws IOException {		
		AboProduct p = new AboProduct();
		
		p.group = b;
		reader.beginObject();
		while (reader.hasNext()) {
			String nextName = reader.nextName();
			
			if(nextName.equalsIgnoreCase("available")){
				p.available = reader.nextInt();
			}else if(nextName.equalsIgnoreCase("subscriptionPeriod")){
				p.subscriptionPeriod = reader.nextInt();				
			}else if(nextName.equalsIgnoreCase("productId")){
				p.productId = reader.nextString();
				
			}else if(nextName.equalsIgnoreCase("sapId")){
				p.sapId = reader.nextString();
				
			}else if(nextName.equalsIgnoreCase("webprice")){
				String webprice = reader.nextString();
			}else{
				reader.skipValue();
			}			

		}
		reader.endObject();
		
		// Same table as the public constructor. Example: {"productId":"probeAbo.x"} has no period
		// key, so the period stays 0 and the probe branch is taken.
		switch(p.subscriptionPeriod){
		case 1:
			p.type = 2;
			
			p.consumable = !p.productId.matches(DATE_SUFFIX_REGEX);
			break;
		case 30:
			p.type = 4;
			p.consumable = true;
			break;
		case 60:
			p.type = 5;
			p.consumable = true;
			break;
		case 90:
			p.type = 6;
			p.consumable = true;
			break;
		case 180:
			p.type = 7;
			p.consumable = true;
			break;
		case 365:
			p.type = 8;
			p.consumable = true;
			break;
		default:
			if(isProbeAbo(p.productId)){
				int issueCount = p.group.groupProperties.getIssueCount();
				if(issueCount == 1){
					p.type = 1;
				}else if(issueCount > 0){
					p.type = 1;
				}else{
					p.type = 10;
				}
			}else{
				if(isSapSku(p.productId)){
					p.type = 2;
					
				}else if(p.subscriptionPeriod > 0){
					p.type = 9;
				}else{
					p.type = 10;
				}
			}
			p.consumable = true;
			break;
		}
		
		
		
		return p;
	}
	
	/**
	 * Unlike readProduct, presets period 1, type 2 and not consumable and does not re-derive them,
	 * so a parsed subscriptionPeriod leaves type at 2; the product belongs to the root of the
	 * document's group.
	 */
	public static AboProduct readProductForDocument(JsonReader reader, Issue doc) throws IOException {		
		AboProduct p = new AboProduct();
		
		p.group = doc.getGroup().getRoot();
		p.document = doc;
		
		p.subscriptionPeriod = 1;
		p.type = 2;
		p.consumable = false;
		reader.beginObject();
		while (reader.hasNext()) {
			String nextName = reader.nextName();
			
			if(nextName.equalsIgnoreCase("available")){
				p.available = reader.nextInt();
			}else if(nextName.equalsIgnoreCase("subscriptionPeriod")){
				p.subscriptionPeriod = reader.nextInt();				
			}else if(nextName.equalsIgnoreCase("productId")){
				p.productId = reader.nextString();
				
			}else if(nextName.equalsIgnoreCase("sapId")){
				p.sapId = reader.nextString();
				
			}else if(nextName.equalsIgnoreCase("webprice")){
				String webprice = reader.nextString();
			}else{
				reader.skipValue();
			}			

		}
		reader.endObject();
		
		return p;
	}

	/**
	 * getString throws when productId is missing; that, a null doc or a type index outside
	 * ProductTypes makes this return null. Otherwise missing keys default to available 1, period 1
	 * and not consumable.
	 */
	public static AboProduct fromJsonObject(JSONObject obj, Issue doc) {
		try {
			AboProduct aboProduct = new AboProduct();
			aboProduct.group = doc.getGroup().getRoot();
			aboProduct.document = doc;
			aboProduct.available = obj.optInt("available", 1);
			aboProduct.subscriptionPeriod = obj.optInt("subscriptionPeriod", 1);
			aboProduct.type = ProductTypes.values()[obj.optInt("type", 1)];
			aboProduct.consumable = obj.optBoolean("consumable", false);
			aboProduct.productId = obj.getString("productId");
			
			aboProduct.sapId = obj.optString("sapId", "");
			
			return aboProduct;
		} catch (Throwable t) {

		}
		return null;
	}
	
}
