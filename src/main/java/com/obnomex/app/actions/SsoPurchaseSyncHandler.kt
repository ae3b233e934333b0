/*
 * Keeps the app's user id in step with the SSO session of external subscriptions and sends native
 * purchases to the SSO server. Events arrive through uiEvent: a purchase success sets a flag, and
 * the next doc access update restores purchases. The restore callback then enqueues background
 * sync work carrying the purchases and the plenigo id. Login and state events rebuild the user id
 * with the session's id and token, and both user id setters post evSsoStateChanged when an SSO id
 * appears or disappears.
 */
package com.obnomex.app.actions

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.appid.AppIdManager
import app.appid.AppIdManager.UserId
import app.groups.ExternalAbo as PayLibPurchaseProvider
import app.groups.Purchase
import com.obnomex.app.data.workers.SyncPurchasesWithSSOWork
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import org.json.JSONObject

/** Sync native purchases with SSO server. **/
class SsoPurchaseSyncHandler : AppIdManager() {

    /** Set after a successful purchase; purchases are restored on the next doc access update. */
    private var pendingRestore = false

    init {
        // purchase success
        EventPoster.register("evDocAccessUpdated", this)
        EventPoster.register("evPayLibPurchaseSuccess", this)
        // native abo / externe state update
        EventPoster.register("EvExternalAboStateUpdated", this)
        // if locked app update local userId with logedin sso user
        EventPoster.register("EvExternalAboLoginFinished", this)
    }

    /**
     * Null unless the first valid external abo is an ExternalAboSession with user info.
     */
    private fun getPlenigoId(): String? {
        return (App.get().accessManager?.getFirstValidExternalAbo() as? ExternalAboSession)?.userInfo?.plenigoid
    }

    private fun onUserIdChanged(newUserId: UserId) {
        val oldUserId = newUserId.previousUserId
        if (oldUserId != null) {
            // Only null-to-set and set-to-null transitions post; a switch between two SSO ids, or
            // no previous id, posts nothing.
            if (oldUserId.ssoId == null && newUserId.ssoId != null) {
                // new sso user logedin!
                EventPoster.post("evSsoStateChanged", true)
            } else if (oldUserId.ssoId != null && newUserId.ssoId == null) {
                // sso user logged out
                EventPoster.post("evSsoStateChanged", false)
            }
        }
    }

    /**
     * Sync native purchase with SSO server.
     *
     * Enqueues a unique background work request; an already pending request is kept.
     */
    private fun syncPurchasesWithSSO(vararg purchaseTags: Purchase) {
        val app = App.get()
        val ssoId = getPlenigoId()

        // Convert Purchases to JSONObject
        val purchaseTagsString = purchaseTags.map {
            // Each purchase becomes one JSON string, with originalProduct sent as the purchase
            // token.
            JSONObject().apply {
                put("productId", it.productId)
                put("subscription", it.isSubscription)
                put("purchaseToken", it.originalProduct)
            }.toString()
        }.toTypedArray()

        val data = workDataOf(
            "kPurchaseTags" to purchaseTagsString,
            "kPlenigoId" to ssoId
        )

        val syncPurchasesWithSSOWork = OneTimeWorkRequestBuilder<SyncPurchasesWithSSOWork>()
            .setInputData(data)
            .build()

        // Because the work name is fixed, purchases passed while earlier work is still pending are
        // not sent by this call.
        WorkManager
            .getInstance(app)
            .enqueueUniqueWork(
                "SyncPurchasesWithSSOWorkTag",
                ExistingWorkPolicy.KEEP,
                syncPurchasesWithSSOWork
            )
    }

    //--------------------------- Overrides ---------------------------------------------------------------------------------------------------------
    //<editor-fold>
    override fun onPayLibPurchasesRestored(purchases: MutableList<Purchase>) {
        super.onPayLibPurchasesRestored(purchases)
        // All restored purchases go into a single sync request.
        syncPurchasesWithSSO(*purchases.toTypedArray())
    }

    override fun setLoadedUserId(newUserId: UserId) {
        super.setLoadedUserId(newUserId)
        onUserIdChanged(newUserId)
    }

    override fun setUserId(uId: UserId) {
        // attach the sso session of a valid external abo to the user id
        var uIdNew = uId
        val externalAbo: PayLibPurchaseProvider? = App.get().accessManager.getFirstValidExternalAbo()
        // When the abo is not in its grace period, or is another abo type, the id is stored
        // unchanged.
        if (externalAbo != null && externalAbo.isInGracePeriod() && externalAbo is ExternalAboSession) {
            val ssoId = externalAbo.userInfo?.plenigoid
            val ssoToken = externalAbo.sessionId
            uIdNew = uIdNew.withSsoSession(ssoId, ssoToken)
        }
        super.setUserId(uIdNew)
        onUserIdChanged(uIdNew)
    }

    override fun uiEvent(evId: String?, evArg: Any?): Boolean {
        when (evId) {
            // Link new user after login to externalApp with ssoId
            "EvExternalAboLoginFinished" -> {
                // The session is cleared here; the setUserId override then re-attaches one from
                // the first valid external abo when it qualifies.
                val newUId = getUserId().withSsoSession(null, null)
                this.setUserId(newUId)
                return true
            }
            // Update purchases
            "evDocAccessUpdated" -> {
                // The flag is reset so later access updates do not restore again until the next
                // purchase success.
                if (pendingRestore) {
                    App.get().accessManager?.restorePurchases()
                    pendingRestore = false
                }
                return true
            }
            "evPayLibPurchaseSuccess" -> {
                pendingRestore = true
                return true
            }

            // Update ssoIds
            "EvExternalAboStateUpdated" -> {
                if (evArg is ExternalAboSession) {
                    val ssoId = evArg.userInfo?.plenigoid
                    val ssoToken = evArg.sessionId
                    // Repeated state events with the same id and token leave the user id alone.
                    if (getUserId()?.ssoId != ssoId || getUserId()?.ssoToken != ssoToken) {
                        // new ssoId,sessionId changed
                        val newUId = getUserId().withSsoSession(ssoId, ssoToken)
                        // The setUserId override may still replace this with the session of the
                        // first valid external abo in its grace period.
                        this.setUserId(newUId)
                    }
                }
                return true
            }
        }
        // Handled events return true; any other id goes to the superclass.
        return super.uiEvent(evId, evArg)
    }
    //</editor-fold>
}
