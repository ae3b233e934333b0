/*
 * Starts issue purchases and reacts to their outcome. invoke runs SubscriptionAccess.purchase on
 * the default dispatcher, and the outcome comes back through the pay-library events registered in
 * init. A success is tracked and added to the user's issues. It may also arm AutoIssueOpenUseCase
 * to open the issue after download, and it is published through onPurchaseSuccess. A failure is
 * only tracked.
 */
package com.obnomex.app.usecases.issue

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.managers.Avo
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.util.Result
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import app.userissues.UserIssuesManager
import app.groups.AboProduct
import app.groups.Issue
import app.groups.Purchase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BuyIssueUseCase(
    private val accessPolicy: SubscriptionAccess,
    private val userIssuesPolicy: UserIssuesManager,
    private val autoIssueOpenUseCase: AutoIssueOpenUseCase,
    private val externalScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher,
    private val trackingManager: AnalyticsTracker2
) : EventListener {

    private val _onPurchaseSuccess: MutableLiveData<CountedEvent<Purchase>> =
        MutableLiveData()

    val onPurchaseSuccess: LiveData<CountedEvent<Purchase>> =
        _onPurchaseSuccess

    private fun onPurchaseSuccess(purchase: Purchase) {
        // A purchase without a document has no issue, so nothing is recorded or opened.
        val issue = purchase.document ?: return
        userIssuesPolicy.addUserIssues(false, issue)
        // Auto-open is armed unless the download status is 3 or the group is "FAKE-ONLINE"; in
        // those cases the purchase is not marked pending.
        if (issue.download?.status != 3 && issue.group?.shortName != "FAKE-ONLINE") {
            purchase.isPending = true
            externalScope.launch {
                // This only stores the issue id; the issue opens later, when a matching queued
                // download update arrives.
                autoIssueOpenUseCase(issue)
            }
        }
    }

    /**
     * Success only means accessPolicy.purchase returned without throwing; the purchase outcome
     * arrives separately through the events, and any Exception becomes Result.Error.
     */
    suspend operator fun invoke(product: AboProduct, issue: Issue): Result<Unit> {
        return try {
            withContext(defaultDispatcher) {
                execute(product, issue)
                Result.Success(Unit)
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    private fun execute(product: AboProduct, issue: Issue) {
        accessPolicy.purchase(product, issue)
    }

    init {
        EventPoster.register("evPayLibPurchaseSuccess", this)
        EventPoster.register("evPayLibPurchaseFailed", this)
    }

    override fun uiEvent(name: String?, data: Any?): Boolean {
        return when (name) {
            "evPayLibPurchaseSuccess" -> {
                // Data that is not a Purchase is ignored, but the event still counts as handled.
                val purchase = data as? Purchase
                if (purchase != null) {
                    trackingManager.trackOrderCompleted(
                        Avo.Product(
                            product_id = purchase.product?.productId,
                            currency = purchase.product.skuDetails.currencyCode,
                            price = purchase.priceValue,
                            product_currency = purchase.currency,
                        ),
                        Avo.Transaction(
                            transaction_id = purchase.orderId,
                            transaction_currency = purchase.currency
                        )
                    )

                    // This runs before the LiveData update, so observers get the purchase with
                    // isPending already set when auto-open applies.
                    onPurchaseSuccess(purchase)
                    _onPurchaseSuccess.value = CountedEvent(purchase)
                }
                true
            }
            "evPayLibPurchaseFailed" -> {
                val purchase = data as? Purchase
                if (purchase != null) {
                    // Failure tracking sends the same product fields as success, with a
                    // TransactionError built without arguments in place of order details.
                    trackingManager.trackOrderFailed(
                        Avo.Product(
                            product_id = purchase.product?.productId,
                            currency = purchase.product.skuDetails.currencyCode,
                            price = purchase.priceValue,
                            product_currency = purchase.currency,
                        ),
                        Avo.TransactionError()
                    )
                }
                true
            }
            else -> false
        }
    }
}
