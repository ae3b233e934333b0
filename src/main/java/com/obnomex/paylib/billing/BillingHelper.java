/*
 * Connects to the Play Billing library and runs product queries, purchases, restores and
 * consume-based checks as background tasks, each of which first waits for the client to be ready.
 * A single pendingPurchase session links a launched purchase flow to the later onPurchasesUpdated
 * callback. That callback verifies the signature, grants or revokes access in the app's access
 * model, and calls finishPurchase to clear the session. Restore tasks fill ownedPurchases and
 * purchasesByProduct, which the purchase task reads when the store reports a product as already
 * owned. The connected and subscriptionsSupported flags, set by the connection listener, decide
 * which queries and flows may run, and outcomes are announced through EventPoster events.
 */
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BooleanAsyncTask;
import com.obnomex.paylib.Base64;
import com.obnomex.paylib.Base64DecoderException;
import com.obnomex.paylib.DictionarySkuMapping;
import com.obnomex.paylib.PayLibInitializer;
import com.obnomex.paylib.PayProvider;
import com.obnomex.paylib.PayProvider.PurchaseCallback;
import com.obnomex.paylib.PayProvider.ResultListener;
import com.obnomex.paylib.SkuItem;

import app.access.AccessItem;
import app.access.AccessModelBuilder;
import app.access.AccessStore;
import app.groups.AboProduct;
import app.groups.GooglePlayPurchase;
import app.groups.Issue;
import app.groups.Purchase;
import app.groups.SubscriptionPurchase;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the client's purchase listener and as the shared consume and acknowledge listener;
 * those two callbacks only log.
 */
public class BillingHelper extends PayLibInitializer implements PurchasesUpdatedListener,
	ConsumeResponseListener, AcknowledgePurchaseResponseListener {

	/**
	 * Built by connectBillingClient and set to null by dispose; the next task's onPreExecute
	 * rebuilds it.
	 */
	private BillingClient billingClient;

	/**
	 * Written only by the setup listener in connectBillingClient; subscriptionsSupported is true
	 * only when setup returned 0 and the subscriptions feature check also returned 0.
	 */
	protected boolean connected = false;
	protected boolean subscriptionsSupported = false;
	/**
	 * Only one purchase at a time: claimed under the helper's lock in the PurchaseTask constructor
	 * and cleared in the finally block of finishPurchase.
	 */
	protected PurchaseSession pendingPurchase = null;
	/**
	 * Keeps query tasks from loadProducts referenced until notifyIfDone removes them.
	 */
	protected List<QueryDetailsTask> pendingQueries = new ArrayList<QueryDetailsTask>();

	/**
	 * Non-null while a restore or validate task started through the executor runs; isAvailable and
	 * checkPurchases refuse to start another, and onPostExecute resets it.
	 */
	protected RestorePurchasesTask restoreTask;
	protected String publicKey;

	/**
	 * Keyed by the store sku of the purchase; each restore replaces the whole map, and a
	 * successful purchase adds to it. It stays null until the first restore finishes.
	 */
	protected HashMap<String, GooglePlayPurchase> ownedPurchases;
	protected HashMap<String, com.android.billingclient.api.Purchase> purchasesByProduct;

	/**
	 * The connection starts at once, so tasks created right after rely on BaseBillingTask waiting
	 * for readiness.
	 */
	public BillingHelper(Context context, String publicKey) {
		super(context);

		this.publicKey = publicKey;
		connectBillingClient();
	}

	/**
	 * Whether the purchase has a product id, a purchase token and a signature.
	 */
	static boolean hasRequiredFields(com.android.billingclient.api.Purchase purchase) {
		// Checks only the first sku of the purchase.
		return !TextUtils.isEmpty(purchase.getSkus().get(0)) && !TextUtils.isEmpty(purchase.getPurchaseToken()) && !TextUtils.isEmpty(purchase.getSignature());
	}

	/**
	 * Ties a started purchase to its listener, product and payload; startTime is the creation time
	 * in milliseconds as a string and serves as the id returned by startPurchase and passed to the
	 * listener.
	 */
	protected class PurchaseSession {
		String startTime;
		ResultListener listener;
		SkuItem product;
		Object payload;

		protected PurchaseSession(ResultListener listener, SkuItem product, Object payload) {
			super();

			startTime = System.currentTimeMillis() + "";
			this.listener = listener;
			this.product = product;
			this.payload = payload;

			product.getState();
		}
	}

	/**
	 * Task for the in-app/subscription purchase flow.
	 * Handles products that are already owned by consuming or re-validating them.
	 */
	public class PurchaseTask extends BaseBillingTask {

		/**
		 * Null when another purchase was pending at construction; runInBackground then returns
		 * false and reportFailure does nothing.
		 */
		private PurchaseSession session;
		private Activity activity;
		/**
		 * Built in runInBackground and reused by launchBillingFlow, so that method relies on the
		 * builder step having run first.
		 */
		private BillingFlowParams flowParams;
		private Purchase oldPurchase;
		/**
		 * Holds the purchase token of the matching purchasesByProduct entry; launchBillingFlow
		 * consumes it before buying again.
		 */
		private String productId;

		public PurchaseTask(Activity activity, ResultListener listener, SkuItem product, Purchase payload) {
			super();

			this.activity = activity;
			PurchaseSession session = null;
			// Locks the outer helper so two tasks created at once cannot both claim
			// pendingPurchase.
			synchronized (BillingHelper.this) {
				if (pendingPurchase != null) {
					session = null;
				}
				else {
					session = new PurchaseSession(listener, product, payload);
					pendingPurchase = session;
				}
			}
			this.session = session;

			String sku = product.getStoreSku();
			// Products in state 3 get the dictionary value appended to their sku, matching how
			// QueryDetailsTask builds subscription skus; other products keep the plain store sku.
			product.setOriginalStoreProductId(product.getState() == 3 ? appendDictionaryValue(sku) : sku);
		}

		public PurchaseTask(Activity activity, ResultListener listener, SkuItem product,
						Purchase payload, Purchase oldPurchase) {
			this(activity, listener, product, payload);
			this.oldPurchase = oldPurchase;
		}

		/**
		 * Given a token, consumes that purchase first and launches the flow only if the consume
		 * returns 0 (OK); given null, launches directly. Any non-zero response ends in
		 * reportFailure.
		 */
		private void launchBillingFlow(String purchaseToken) {
			if (purchaseToken != null) {
				ConsumeParams.Builder builder = ConsumeParams.newBuilder();
				builder.setPurchaseToken(purchaseToken);
				ConsumeParams params = builder.build();

				// This listener runs later, after runInBackground has returned, so flowParams must
				// already be set when the consume is requested.
				billingClient.consumeAsync(params, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult consumeResult, String consumedToken) {
						if (consumeResult.getResponseCode() == 0) {
							if (billingClient.launchBillingFlow(PurchaseTask.this.activity, flowParams).getResponseCode() == 0) {
								EventPoster.post("evPayLibPurchaseInitiated", session.payload);
							}
							else {
								reportFailure();
							}
						}
						else {
							reportFailure();
						}
					}
				});
			}
			else if (billingClient.launchBillingFlow(
							activity, flowParams).getResponseCode() == 0) {
				 EventPoster.post("evPayLibPurchaseInitiated", session.payload);
			 }
			 else {
				 reportFailure();
			 }
		}

		/**
		 * Posts the failure event half a second later and ends the session, so a listener sees
		 * succeeded as false.
		 */
		private void reportFailure() {
			if (session != null) {
				EventPoster.postDelayed("evPayLibPurchaseFailed", session.payload, 500L);
				finishPurchase(false, null, null);
			}
		}

		@Override
		protected Boolean runInBackground() {
			// Returns false when there is no session, the client never became ready, billing is
			// not connected, or a state 3 product is requested without subscription support.
			if (session == null) {
				return false;
			}
			if (!super.runInBackground()) {
				return false;
			}

			if (!connected || ((session.product.getState() == 3) && !subscriptionsSupported)) {
				return false;
			}
			else {

				// Only products whose payload is the SkuDetails attached by loadProducts start a
				// flow here.
				if (session.product.getPayload() != null && session.product.getPayload() instanceof SkuDetails) {
					BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
					flowBuilder.setSkuDetails((SkuDetails) session.product.getPayload());

					if (this.oldPurchase != null) {
						BillingFlowParams.SubscriptionUpdateParams.Builder oldSkuBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
						// For an upgrade or downgrade, the old purchase's getOriginalProduct value
						// is sent as the old sku purchase token.
						oldSkuBuilder.setOldSkuPurchaseToken(this.oldPurchase.getOriginalProduct());
						flowBuilder.setSubscriptionUpdateParams(oldSkuBuilder.build());
					}

					flowParams = flowBuilder.build();
					BillingResult result = billingClient.launchBillingFlow(activity, flowParams);

					if (result.getResponseCode() == 0) {
						EventPoster.post("evPayLibPurchaseInitiated", session.payload);
						return true;
					}

					// Code 7 is ITEM_ALREADY_OWNED: the store still holds this product, so the
					// code looks for the owned record and then either consumes it and buys again
					// or settles it locally.
					if (result.getResponseCode() == 7) {

						GooglePlayPurchase googlePlayPurchase = ownedPurchases != null ?
								ownedPurchases.get(session.product.getStoreSku()) : null;

						try {

							// When no restore has recorded the product yet, a restore runs here on
							// the background thread; restorePurchases blocks until both queries
							// answer or about 20 seconds pass.
							if (googlePlayPurchase == null) {
								RestorePurchasesTask task = new RestorePurchasesTask();
								if (task.restorePurchases()) {
									googlePlayPurchase = ownedPurchases != null ?
											ownedPurchases.get(session.product.getStoreSku()) : null;
								}
							}
							// Only state 1 products look up a token to consume.
							if (session.product.getState() == 1) {
								if (purchasesByProduct != null) {
									if (purchasesByProduct.containsKey(session.product.getStoreSku())) {
										productId = purchasesByProduct.get(session.product.getStoreSku()).getPurchaseToken();
									}
								}
							}

							// Without an owned record, a state 1 product with a token is consumed
							// and bought again; every other case fails.
							if (googlePlayPurchase == null) {
								if (session.product.getState() == 1 && productId != null) {
									launchBillingFlow(productId);
									return true;
								}
								else {
									reportFailure();
									return false;
								}
							}

							// A record that is not ready is not checked against access; the
							// product is bought again, with a consume first when productId is set.
							if (!googlePlayPurchase.isReady()) {
								launchBillingFlow(productId);
								return true;
							}

							AccessStore accessModel = App.get().getAccessManager().getAccessModel();
							// Looks up access items by order id first, then by product and
							// purchase date, so a purchase granted either way is found.
							List<AccessItem> items = accessModel.getItemsByOrderId(googlePlayPurchase.getOrderId());

							if (items.isEmpty()) {
								items = accessModel.getItemsActiveOn(googlePlayPurchase.getStoreProduct(),
										googlePlayPurchase.getPurchaseDate());
							}

							// When nothing is found, an item is created from the owned purchase if
							// it has both a product and an issue; an item that is not synced fails
							// the purchase.
							if (items.isEmpty()) {
								AboProduct aboProduct = googlePlayPurchase.getProduct();
								Issue issue = googlePlayPurchase.getIssue();
								if (aboProduct != null && issue != null) {
									AccessModelBuilder modelBuilder = accessModel.createModelBuilder();
									AccessItem accessItem = modelBuilder.createItem(googlePlayPurchase);
									modelBuilder.commit();

									if (!accessItem.isSync()) {
										reportFailure();
										return false;
									}
								}
							}
							else {
								// Counts unsynced items; if there are any, a builder commit is
								// made before each item is checked again, and a single item still
								// unsynced fails the purchase.
								int unbackedCount = 0;
								for (int i = 0; i < items.size(); i++) {
									AccessItem accessItem = items.get(i);
									if (!accessItem.isSync()) {
										unbackedCount++;
									}
								}
								if (unbackedCount > 0) {
									AccessModelBuilder modelBuilder = accessModel.createModelBuilder();
									modelBuilder.commit();
								}

								for (int i = 0; i < items.size(); i++) {
									AccessItem accessItem = items.get(i);
									if (!accessItem.isSync()) {
										reportFailure();
										return false;
									}
								}
							}

							// For any state but 2, an owned purchase that differs from the session
							// payload leads to a new flow; otherwise the session finishes as
							// succeeded with the owned order id and original product. A payload
							// that is not a GooglePlayPurchase throws here and is reported as a
							// failure.
							if (session.product.getState() != 2 &&
									!((GooglePlayPurchase) session.payload).isSameAs(googlePlayPurchase)) {
								launchBillingFlow(productId);
							}
							else {
								finishPurchase(true, googlePlayPurchase.getOrderId(), googlePlayPurchase.getOriginalProduct());
							}

							return true;
						}
						catch (Throwable e) {
							reportFailure();
						}
					}

					else {
						// Any other launch response code fails the session.
						reportFailure();
					}
					return true;
				}

			}

			return false;
		}

		/**
		 * Null when the task was refused because another purchase was pending.
		 */
		public String getProductId() {
			return session != null ? session.startTime : null;
		}
	}

	@Override
	public void loadProducts(PurchaseCallback callback, List<String> productIds, String token) {
		QueryDetailsTask task = new QueryDetailsTask(callback, productIds);

		synchronized (pendingQueries) {
			pendingQueries.add(task);
		}

		task.executeOnExecutor(App.get().getScheduledExecutor(), null);
	}

	protected class QueryDetailsTask extends BaseBillingTask {

		private PurchaseCallback callback;
		/**
		 * Both listeners add to this list under its own lock.
		 */
		private List<SkuItem> detailsList = new ArrayList<SkuItem>();

		/**
		 * Each flag is raised just before its query is sent and cleared when its response arrives;
		 * notifyIfDone acts only when both are false.
		 */
		private boolean inappPending;
		private boolean subsPending;

		private SkuDetailsResponseListener inappDetailsListener = new SkuDetailsResponseListener() {

			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsListList) {
				synchronized (detailsList) {
					// Only responses with code 0 and a non-null list add items; a failed query
					// still clears its flag, so the callback gets whatever the other query
					// returned.
					if (skuDetailsListList != null && billingResult.getResponseCode() == 0) {
						for (SkuDetails skuDetails : skuDetailsListList) {
							String sku = skuDetails.getSku();
							String price = skuDetails.getPrice();
							String title = skuDetails.getTitle();
							String description = skuDetails.getDescription();
							String type = skuDetails.getType();

							// Maps the store sku back to the app's sku when a mapping is
							// installed; items typed "subs" get state 3 and the rest get state 2.
							SkuItem item = new SkuItem(
									PayProvider.getSkuMapping() != null ? ((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(sku) : sku,
									type.equals("subs") ? 3 : 2,
									false);

							item.setPayload(skuDetails);

							// Prices come in micros: 4990000 micros becomes 4.99 in the item's
							// currency.
							double price_amount = skuDetails.getPriceAmountMicros();
							item.setPrice(price, skuDetails.getPriceCurrencyCode(), (double) price_amount / 1000000);

							detailsList.add(item);
						}
					}
				}

				inappPending = false;
				notifyIfDone(QueryDetailsTask.this);
			}
		};

		private SkuDetailsResponseListener subsDetailsListener = new SkuDetailsResponseListener() {

			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsListList) {
				synchronized (detailsList) {
					if (skuDetailsListList != null && billingResult.getResponseCode() == 0) {
						for (SkuDetails skuDetails : skuDetailsListList) {
							// Strips the suffix from subscription skus before mapping, undoing the
							// appendDictionaryValue done in the constructor.
							String sku = stripSuffix(skuDetails.getSku());
							String price = skuDetails.getPrice();
							String title = skuDetails.getTitle();
							String description = skuDetails.getDescription();
							String type = skuDetails.getType();

							SkuItem item = new SkuItem(
									PayProvider.getSkuMapping() != null ? ((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(sku) : sku,
									type.equals("subs") ? 3 : 2,
									false);

							item.setPayload(skuDetails);

							double price_amount = skuDetails.getPriceAmountMicros();
							item.setPrice(price, skuDetails.getPriceCurrencyCode(), (double) price_amount / 1000000);

							detailsList.add(item);
						}
					}
				}

				subsPending = false;
				notifyIfDone(QueryDetailsTask.this);
			}

		};

		/** apart lists for inapps and subs */
		private List<String> inappSkus;
		private List<String> subsSkus;

		/**
		 * Lowercases each id, or lowers it through the mapping when one is installed; ids with a
		 * dictionary key go to subsSkus with the dictionary value appended, the rest go to
		 * inappSkus.
		 */
		public QueryDetailsTask(PurchaseCallback callback, List<String> productIds) {
			inappSkus = new ArrayList<String>();
			subsSkus = new ArrayList<String>();

			for (String productId : productIds) {

				String lowerCasePid = PayProvider.getSkuMapping() == null ? productId.toLowerCase() :
						((DictionarySkuMapping) PayProvider.getSkuMapping()).toLowerSku(productId);

				if (hasDictionaryKey(lowerCasePid)) {
					subsSkus.add(appendDictionaryValue(lowerCasePid));
				}
				else {
					inappSkus.add(lowerCasePid);
				}
			}

			this.callback = callback;
		}

		/**
		 * Called by each listener; the callback fires, and the task leaves pendingQueries, once
		 * both pending flags are false.
		 */
		void notifyIfDone(QueryDetailsTask task) {
			if (!subsPending && !inappPending) {
				if (callback != null) {
					callback.onSkuDetailsLoaded(detailsList);
				}

				synchronized (pendingQueries) {
					pendingQueries.remove(task);
				}
			}
		}

		@Override
		protected Boolean runInBackground() {
			if (!super.runInBackground()) {
				return false;
			}

			// When both lists are empty, no query is sent, notifyIfDone is never called, and the
			// callback never fires.
			if (inappSkus.size() > 0) {
				inappPending = true;
				SkuDetailsParams.Builder querySkuDetailsParams =
						SkuDetailsParams.newBuilder();
				querySkuDetailsParams.setSkusList(inappSkus);
				querySkuDetailsParams.setType("inapp");
				billingClient.querySkuDetailsAsync(querySkuDetailsParams.build(), inappDetailsListener);
			}

			if (subsSkus.size() > 0) {
				subsPending = true;
				SkuDetailsParams.Builder querySkuDetailsParams =
						SkuDetailsParams.newBuilder();
				querySkuDetailsParams.setSkusList(subsSkus);
				querySkuDetailsParams.setType("subs");
				billingClient.querySkuDetailsAsync(querySkuDetailsParams.build(), subsDetailsListener);
			}

			return true;
		}
	}

	@Override
	public String startPurchase(Activity activity, SkuItem product, Purchase payload) {
		PurchaseTask task = new PurchaseTask(activity, null, product, payload);
		task.executeOnExecutor(App.get().getScheduledExecutor(), null);
		return task.getProductId();
	}

	@Override
	public boolean isAvailable() {
		if (restoreTask!=null){
			return false;
		}
		restoreTask = new RestorePurchasesTask();
		restoreTask.executeOnExecutor(App.get().getScheduledExecutor(), null);
		return true;
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> list) {

		Log.e("PayLib", "onPurchasesUpdated result " + result.toString());

		if (result.getResponseCode() == 0 && list != null) {
			for (com.android.billingclient.api.Purchase purchase : list) {
				try {
					if (purchase == null) {
						continue;
					}

					String data = purchase.getOriginalJson();
					String sign = purchase.getSignature();

					if (pendingPurchase != null) {
						String sku = pendingPurchase.product.getStoreSku();
						String localSku = PayProvider.getSkuMapping() != null ?
								((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(stripSuffix(purchase.getSkus().get(0))) :
								stripSuffix(purchase.getSkus().get(0));

						if (sku.equals(purchase.getSkus().get(0)) || sku.equals(localSku)) {
							if (purchase.getPurchaseState() == 1 && isPurchaseValid(publicKey, data, sign)) {

								synchronized (purchasesByProduct) {
									// Records the purchase so that a later already-owned flow can
									// find its token.
									purchasesByProduct.put(purchase.getSkus().get(0), purchase);
								}

								GooglePlayPurchase helperPurchase = null;

								// A GooglePlayPurchase payload is filled from the store purchase,
								// granted and stored in ownedPurchases; it is then consumed if
								// consumable and not auto-renewing, or otherwise acknowledged if
								// not yet acknowledged.
								if (pendingPurchase.payload instanceof GooglePlayPurchase) {
									helperPurchase = (GooglePlayPurchase) pendingPurchase.payload;
									helperPurchase.fillFromBillingPurchase(purchase);
									grantAccess(helperPurchase);

									synchronized (ownedPurchases) {
										ownedPurchases.put(purchase.getSkus().get(0), helperPurchase);
									}
									if (helperPurchase.isConsumable() && !purchase.isAutoRenewing()) {
										ConsumeParams.Builder builder = ConsumeParams.newBuilder();
										builder.setPurchaseToken(purchase.getPurchaseToken());
										ConsumeParams params = builder.build();

										// The consume and acknowledge results go to this helper's
										// own listeners, which only log them.
										billingClient.consumeAsync(params, this);
									}
									else if (!purchase.isAcknowledged()) {
										AcknowledgePurchaseParams.Builder ack_builder = AcknowledgePurchaseParams.newBuilder();
										ack_builder.setPurchaseToken(purchase.getPurchaseToken());
										AcknowledgePurchaseParams ack_params = ack_builder.build();

										billingClient.acknowledgePurchase(ack_params, this);
									}

								}
								else {
									grantAccess(pendingPurchase.payload);
								}

								SkuItem product = pendingPurchase.product;
								final GooglePlayPurchase completedPurchase = helperPurchase;
								// finishPurchase clears pendingPurchase, so later purchases in the
								// same list no longer match a session.
								finishPurchase(true, purchase.getOrderId(), purchase.getPurchaseToken());
								EventPoster.postDelayed("evPayLibPurchaseSuccess", completedPurchase, 500L);
							}
							else {
								SkuItem product = pendingPurchase.product;
								// A purchase that is not in state 1, or whose signature fails,
								// ends the session with the failed event.
								EventPoster.postDelayed("evPayLibPurchaseFailed", pendingPurchase.payload, 500L);
								finishPurchase(false, purchase.getOrderId(), purchase.getPurchaseToken());
							}

						}
					}
				}
				catch (Throwable e) {

				}
			}
		}
		else {
			// On code 7 (ITEM_ALREADY_OWNED) for a state 1 product, matching purchases in the list
			// are consumed; if none matched, a restore filtered to that sku is started so its
			// listeners consume it.
			if (result.getResponseCode() == 7 &&
					pendingPurchase != null && pendingPurchase.product != null && pendingPurchase.product.getStoreSku() != null &&
					pendingPurchase.product.getState() == 1) {

				String sku = pendingPurchase.product.getStoreSku();

				boolean queried = false;
				if (list != null) {
					for (com.android.billingclient.api.Purchase purchase : list) {
						String localSku = PayProvider.getSkuMapping() != null ?
								((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(stripSuffix(purchase.getSkus().get(0))) :
								stripSuffix(purchase.getSkus().get(0));

						if (sku.equals(purchase.getSkus().get(0)) || sku.equals(localSku)) {
							ConsumeParams.Builder builder = ConsumeParams.newBuilder();
							builder.setPurchaseToken(purchase.getPurchaseToken());
							ConsumeParams params = builder.build();

							billingClient.consumeAsync(params, this);
							queried = true;
						}
					}
				}

				if (!queried) {
					HashSet<String> purchasedSkus = new HashSet<String>();

					purchasedSkus.add(sku);

					if (restoreTask == null) {
						restoreTask = new RestorePurchasesTask();
						restoreTask.skuFilter = purchasedSkus;
						restoreTask.executeOnExecutor(App.get().getScheduledExecutor(), null);
					}

				}

			}

			// Any non-zero result revokes access for the pending payload and ends the session;
			// code 1 (USER_CANCELED) posts the cancelled event instead of the failed one.
			if (pendingPurchase != null) {
				revokeAccess(pendingPurchase.payload);
			}

			String eventTag = "evPayLibPurchaseFailed";

			if (result.getResponseCode() == 1) {
				eventTag = "evPayLibPurchaseCancelled";
			}

			if (pendingPurchase != null) {
				EventPoster.postDelayed(eventTag, pendingPurchase.payload, 500L);
				finishPurchase(false, null, null);
			}
		}
	}

	/**
	 * Adds the purchase through a builder and installs the built model only when addPurchase
	 * reports a change; payloads that are not a Purchase, or a missing access manager or model,
	 * are ignored.
	 */
	protected void grantAccess(Object purchase) {
		if (App.get().getAccessManager() != null && App.get().getAccessManager().getAccessModel() != null &&
				purchase instanceof Purchase) {

			AccessStore model = App.get().getAccessManager().getAccessModel();

			AccessModelBuilder builder = model.createModelBuilder();

			if (builder.addPurchase((Purchase) purchase)) {
				model = builder.build();
				App.get().getAccessManager().setAccessModel(model, false);
			}
		}
	}

	/**
	 * Mirrors grantAccess, using removePurchase.
	 */
	protected void revokeAccess(Object purchase) {
		if (App.get().getAccessManager() != null && App.get().getAccessManager().getAccessModel() != null &&
				purchase instanceof Purchase) {

			AccessStore model = App.get().getAccessManager().getAccessModel();

			AccessModelBuilder builder = model.createModelBuilder();

			if (builder.removePurchase((Purchase) purchase)) {
				model = builder.build();
				App.get().getAccessManager().setAccessModel(model, false);
			}
		}
	}

	/**
	 * Base class for our active billing tasks.
	 * It takes care of state of our connection to Google Play, waits for connection, etc.
	 */
	protected abstract class BaseBillingTask extends BooleanAsyncTask {

		@Override
		protected Boolean runInBackground() {
			// Polls readiness every 50 ms for up to 2000 ms, so at most 40 checks, and returns
			// false if the client never becomes ready.
			if (billingClient.isReady()) {
				return true;
			}

			long waitTime = 2000;
			while (waitTime > 0) {
				try {
					Thread.sleep(50);
				}
				catch (Throwable ignored) {

				}
				waitTime -= 50;

				if (billingClient.isReady()) {
					return true;
				}
			}

			return false;
		}

		@Override
		protected void onPreExecute() {
			// Runs before the background step, so a client dropped by dispose is rebuilt before
			// the wait starts.
			if (billingClient == null) {
				connectBillingClient();
			}
		}
	}



	/**
	 * Task for restoring previously purchased products
	 */
	protected class RestorePurchasesTask extends BaseBillingTask {

		/**
		 * Skus whose purchases are consumed instead of restored; set only by onPurchasesUpdated in
		 * the already-owned case.
		 */
		protected Set<String> skuFilter = null;
		private boolean subsRestoring = false;
		private boolean inappRestoring = false;
		/**
		 * Becomes true once at least one verified purchase is processed without an exception.
		 */
		private boolean restored = false;

		private final PurchasesResponseListener inappListener = new PurchasesResponseListener() {

			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
				// This listener matches the filter against the raw store sku only, while the subs
				// listener also tries the mapped local sku.
				for (com.android.billingclient.api.Purchase purchase : purchases) {
					String data = purchase.getOriginalJson();
					String sign = purchase.getSignature();

					if (purchase.getPurchaseState() == 1 &&
						isPurchaseValid(publicKey, data, sign)) {

						try {
							if (skuFilter != null && skuFilter.contains(purchase.getSkus().get(0))) {
								ConsumeParams.Builder builder = ConsumeParams.newBuilder();
								builder.setPurchaseToken(purchase.getPurchaseToken());
								ConsumeParams params = builder.build();

								billingClient.consumeAsync(params, BillingHelper.this);
							}
							else if (hasRequiredFields(purchase)) {

								GooglePlayPurchase helperPurchase = createPurchaseRecord(purchase.getPurchaseTime(),
										purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getDeveloperPayload(), false);
								if (helperPurchase != null) {
									// Records are keyed by the first store sku, so a later
									// purchase with the same sku replaces an earlier one.
									restoredByProduct.put(purchase.getSkus().get(0), helperPurchase);
									restoredPurchases.put(purchase.getSkus().get(0), purchase);
								}

								if (!purchase.isAcknowledged()) {
									AcknowledgePurchaseParams.Builder ack_builder = AcknowledgePurchaseParams.newBuilder();
									ack_builder.setPurchaseToken(purchase.getPurchaseToken());
									AcknowledgePurchaseParams ack_params = ack_builder.build();

									billingClient.acknowledgePurchase(ack_params, BillingHelper.this);
								}
							}
							restored = true;
						}
						catch (Throwable e) {
							Log.e("PayLib", "restore error", e);
						}
					}
				}

				// Clearing the flag releases the wait loop in restorePurchases.
				inappRestoring = false;
			}
		};

		private final PurchasesResponseListener subsListener = new PurchasesResponseListener() {

			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
				for (com.android.billingclient.api.Purchase purchase : purchases) {
					String data = purchase.getOriginalJson();
					String sign = purchase.getSignature();

					if (purchase.getPurchaseState() == 1 && isPurchaseValid(publicKey, data, sign)) {
						try {

							String localSku = PayProvider.getSkuMapping() != null ?
									((DictionarySkuMapping) PayProvider.getSkuMapping()).toOriginalSku(stripSuffix(purchase.getSkus().get(0))) :
									stripSuffix(purchase.getSkus().get(0));

							if (skuFilter != null && (skuFilter.contains(purchase.getSkus().get(0)) ||
														skuFilter.contains(localSku))) {

								ConsumeParams.Builder builder = ConsumeParams.newBuilder();
								builder.setPurchaseToken(purchase.getPurchaseToken());
								ConsumeParams params = builder.build();

								billingClient.consumeAsync(params, BillingHelper.this);
							}
							else if (hasRequiredFields(purchase)) {

								GooglePlayPurchase helperPurchase = createPurchaseRecord(purchase.getPurchaseTime(),
										purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getDeveloperPayload(), true);
								if (helperPurchase != null) {
									restoredByProduct.put(purchase.getSkus().get(0), helperPurchase);
									restoredPurchases.put(purchase.getSkus().get(0), purchase);
								}

								if (!purchase.isAcknowledged()) {
									AcknowledgePurchaseParams.Builder ack_builder = AcknowledgePurchaseParams.newBuilder();
									ack_builder.setPurchaseToken(purchase.getPurchaseToken());
									AcknowledgePurchaseParams ack_params = ack_builder.build();

									billingClient.acknowledgePurchase(ack_params, BillingHelper.this);
								}
							}

							restored = true;
						}
						catch (Throwable e) {
							Log.e("PayLib", "restore error", e);
						}
					}
				}

				subsRestoring = false;
			}
		};

		/**
		 * Fresh maps for each task, so a restore replaces the shared maps with only what it found.
		 */
		private HashMap<String, GooglePlayPurchase> restoredByProduct = new HashMap<String, GooglePlayPurchase>();
		private HashMap<String, com.android.billingclient.api.Purchase> restoredPurchases = new HashMap<String, com.android.billingclient.api.Purchase>();

		public RestorePurchasesTask() {
			super();
		}

		@Override
		protected Boolean runInBackground() {

			if (!super.runInBackground()) {
				return false;
			}

			return restorePurchases();

		}

		/**
		 * Queries in-app purchases when connected and subscriptions when supported, then sleeps in
		 * 100 ms steps until both listeners clear their flags or 200 steps, about 20 seconds,
		 * pass. The collected maps then replace the shared ones and are posted newest first, even
		 * after a timeout. Returns whether any purchase was processed.
		 */
		protected boolean restorePurchases() {
			restored = false;

			if (connected) {
				inappRestoring = true;
				billingClient.queryPurchasesAsync("inapp", inappListener);
			}
			else {
				inappRestoring = false;
			}

			if (subscriptionsSupported) {
				subsRestoring = true;
				billingClient.queryPurchasesAsync("subs", subsListener);
			}
			else {
				subsRestoring = false;
			}

			int waitStep = 0;
			while ((subsRestoring || inappRestoring) && waitStep < 200) {
				SystemClock.sleep(100);
				waitStep++;
			}

			if (restoredByProduct != null) {
				ownedPurchases = restoredByProduct;
				List<GooglePlayPurchase> purchasesList = new ArrayList<GooglePlayPurchase>(restoredByProduct.values());
				Collections.sort(purchasesList, Purchase.NEWEST_FIRST);
				EventPoster.post("evPayLibPurchasesRestored", purchasesList);
			}

			if (restoredPurchases != null) {
				purchasesByProduct = restoredPurchases;
			}
			return restored;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Clears restoreTask so isAvailable and checkPurchases can start a new task; a restore
			// run directly inside PurchaseTask does not reach this.
			super.onPostExecute(aBoolean);

			restoreTask = null;
		}
	}

	@Override
	public boolean checkPurchases(List<Purchase> purchaseList) {
		// Starts validation only when no restore is running and the list is not empty.
		if (restoreTask == null && purchaseList.size() != 0) {
			restoreTask = new ValidatePurchasesTask(purchaseList);
			restoreTask.executeOnExecutor(App.get().getScheduledExecutor(), null);
			return true;
		}

		return false;
	}

	/**
	 * Replaces the restore with consume calls: each consumable purchase with a non-empty original
	 * product is consumed using that value as the token, and access is revoked when the store
	 * answers 0 (OK) or 8 (ITEM_NOT_OWNED). Returns true without waiting for those answers.
	 */
	protected class ValidatePurchasesTask extends RestorePurchasesTask {

		private List<Purchase> purchasesToValidate = new ArrayList<Purchase>();

		public ValidatePurchasesTask(List<Purchase> purchaseList) {
			super();

			purchasesToValidate.addAll(purchaseList);
		}

		@Override
		protected boolean restorePurchases() {

			if (purchasesToValidate.size() == 0) {
				return false;
			}

			for (Purchase purchase : purchasesToValidate) {

				final Purchase purchase1 = purchase;
				String skuToCheck = purchase.getOriginalProduct();

				if (skuToCheck != null && skuToCheck.length() > 0 && purchase.isConsumable()) {
					ConsumeParams.Builder builder = ConsumeParams.newBuilder();
					builder.setPurchaseToken(skuToCheck);
					ConsumeParams params = builder.build();

					billingClient.consumeAsync(params, new ConsumeResponseListener() {

						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
							if (billingResult.getResponseCode() == 0 ||
									billingResult.getResponseCode() == 8) {
								revokeAccess(purchase1);
							}
						}
					});
				}
			}

			return true;
		}
	}

	@Override
	public void onConsumeResponse(BillingResult response, String purchaseToken) {
		Log.e("PayLib", "onConsumeResponse result " + response.toString() + " " + purchaseToken);
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult p1)
	{
		Log.e("PayLib", "onAcknowledgePurchaseResponse result " + p1.toString());
	}

	/**
	 * Synchronized and returns early when a client exists, so concurrent tasks build at most one
	 * client.
	 */
	protected synchronized void connectBillingClient() {
		if (billingClient != null) {
			return;
		}

		BillingClient.Builder builder = BillingClient.newBuilder(context);
		builder.setListener(this);
		// Pending purchases then reach onPurchasesUpdated in a state other than 1 and are handled
		// as failures there.
		builder.enablePendingPurchases();

		billingClient = builder.build();
		billingClient.startConnection(new BillingClientStateListener() {

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// Both flags are reset before the result is read, so a failed setup leaves
					// both false; evPayLibInitDone carries the connected flag.
					subscriptionsSupported = false;
					connected = false;

					if (billingResult.getResponseCode() == 0) {
						connected = true;

						BillingResult subsSupported =
								billingClient.isFeatureSupported("subscriptions");
						if (subsSupported.getResponseCode() == 0) {
							subscriptionsSupported = true;
						}
					}

					EventPoster.post("evPayLibInitDone", connected);
				}


				@Override
				public void onBillingServiceDisconnected() {
					// A disconnect posts false but leaves connected and subscriptionsSupported
					// unchanged.
					App.log("PayLib", "PayLibGoogleApi5->no Play service to bind!");
					EventPoster.post("evPayLibInitDone", false);
				}
		});
	}

	public GooglePlayPurchase createPurchaseRecord(long purchaseTime,
			String orderId, String token, String productId, String developerPayload, boolean subscription) {

		// Falls back to a SubscriptionPurchase when the GooglePlayPurchase constructor throws, and
		// returns null when both throw; callers skip null records.
		try {
			return new GooglePlayPurchase(purchaseTime, orderId, token, productId, developerPayload, subscription);
		}
		catch (Throwable e) {
			try {
				return new SubscriptionPurchase(purchaseTime, orderId, token, productId, subscription);
			}
			catch (Throwable e1) {
			}

			return null;
		}
	}

	@Override
	public synchronized void dispose() {
		// Ends the connection and drops the client; the next task's onPreExecute reconnects.
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
			EventPoster.post("evPayLibInitDone", false);
		}
	}

	protected synchronized void finishPurchase(boolean succeeded, String orderId, String originalProductId) {
		// Stores the order id as the product title and the token or original product as its extra,
		// then notifies the listener. pendingPurchase is cleared even when the listener throws, so
		// a new purchase can start.
		try {
			if (pendingPurchase != null) {
				pendingPurchase.product.setTitle(orderId);
				pendingPurchase.product.setExtra(originalProductId);

				if (pendingPurchase.listener != null) {
					pendingPurchase.listener.onResult(pendingPurchase.startTime,
							pendingPurchase.product, succeeded, pendingPurchase.payload);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			pendingPurchase = null;
		}
	}

	/** Generates a public key from the base64 encoded string */
	protected PublicKey buildPublicKey(String keyString) {
		// The key algorithm comes from the pay config; decode and key-spec errors become
		// IllegalArgumentException and a missing algorithm becomes RuntimeException, and
		// isPurchaseValid catches all of them.
		try {
			byte[] decodedKey = Base64.decode(keyString);
			KeyFactory keyFactory = KeyFactory.getInstance(App.get().getPayConfig().CRYPTO.keyAlgorithm);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e) {
			Log.e("PayLib", "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
		catch (Base64DecoderException e) {
			Log.e("PayLib", "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/** Verifies that the signature from the server matches the computed
	 * signature on the data. Returns true if the data is
	 * valid and the signature matches, false otherwise. */
	protected boolean verifySignature(PublicKey key, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance(App.get().getPayConfig().CRYPTO.signatureAlgorithm);
			sig.initVerify(key);
			// Signs the data's bytes in the platform default charset; the signature itself is
			// Base64-decoded before the check.
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				Log.e("PayLib", "Signature verification failed.");
				return false;
			}
			return true;
		}
		catch (NoSuchAlgorithmException e) {
			Log.e("PayLib", "NoSuchAlgorithmException.");
		}
		catch (InvalidKeyException e) {
			Log.e("PayLib", "Invalid key specification.");
		}
		catch (SignatureException e) {
			Log.e("PayLib", "Signature exception.");
		}
		catch (Base64DecoderException e) {
			Log.e("PayLib", "Base64 decoding failed.");
		}
		return false;
	}

	/** Verifies the signature a second time, with the verifier looked up by reflection. */
	protected boolean verifyWithReflection(byte[] bytes, Object pubKey, byte[] sig) {

		// Class, factory and method names all come from the pay config: the factory is invoked
		// with the signature algorithm, then the configured init, update and verify methods are
		// called on the result. Any exception, such as a missing class or method, yields false.
		try {
			Class<?> SecurityCl = Class.forName(App.get().getPayConfig().CRYPTO.signatureClassName);
			Class<?> partsigCl = Class.forName(App.get().getPayConfig().CRYPTO.keyClassName);

			Method genSignatureMethodInst = SecurityCl.getDeclaredMethod(App.get().getPayConfig().CRYPTO.getInstanceMethodName,
					String.class);

			Object signatureInst = genSignatureMethodInst.invoke(this, App.get().getPayConfig().CRYPTO.signatureAlgorithm);

			Method initVerifyMethod = signatureInst.getClass().getMethod(App.get().getPayConfig().CRYPTO.initVerifyMethodName,
					partsigCl);

			Method updateMethod = signatureInst.getClass().getMethod(App.get().getPayConfig().CRYPTO.updateMethodName,
					new Class[] { Class.forName(App.get().getPayConfig().CRYPTO.byteArrayClassName) });

			Method verifyMethod = signatureInst.getClass().getMethod(App.get().getPayConfig().CRYPTO.verifyMethodName,
					new Class[] { Class.forName(App.get().getPayConfig().CRYPTO.byteArrayClassName) });

			initVerifyMethod.invoke(signatureInst, pubKey);
			updateMethod.invoke(signatureInst, new Object[] { bytes });

			// Only an explicit Boolean.FALSE counts as a failed check.
			boolean notVerified = verifyMethod.invoke(signatureInst, new Object[] { sig }).equals(Boolean.FALSE);

			return !notVerified;
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	protected boolean isPurchaseValid(String base64PublicKey, String signedData, String signature) {
		// A purchase is valid only with non-null data, a non-empty signature and both checks
		// passing; the reflective check runs only after the direct one matched, and any exception,
		// for example from a bad key, gives false.
		if (signedData == null) {
			return false;
		}

		boolean verified = false;

		try {

			if (!TextUtils.isEmpty(signature)) {
				PublicKey key = buildPublicKey(base64PublicKey);
				boolean signatureMatches = verifySignature(key, signedData, signature);
				if (!signatureMatches) {
					Log.e("PayLib", "signature does not match data.");
				}
				if (signatureMatches && verifyWithReflection(
						signedData.getBytes(), key, Base64.decode(signature))) {
					verified = true;
				}
			}
		}
		catch (Throwable e) {
		}

		return verified;
	}
}
