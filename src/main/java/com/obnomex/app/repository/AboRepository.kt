/*
 * Keeps the current external subscription session in LiveData and feeds it to cookies, background
 * loading and analytics. reloadCurrentAbo is the hub: it reads the first session from the access
 * policy, publishes it and rebuilds the analytics user entity. The observer set up in init reacts
 * to every published value by setting the session cookie and, for a non-null session, enqueuing
 * the online data worker. Registered bus events choose between a plain reload, login tracking and
 * logout tracking. Construction must run on the main thread, because setting the LiveData value
 * and observeForever both require it.
 */
package com.obnomex.app.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.obnomex.app.data.workers.LoadOnlineDataWork
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.Avo
import com.obnomex.app.util.webview.CookieSetter
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster

class AboRepository(
    private val applicationContext: Context,
    private val accessPolicy: SubscriptionAccess,
    private val npgCookiesManager: CookieSetter,
    private val trackingManager: AnalyticsTracker2
) : EventListener {

    private val _currentAbo = MutableLiveData<ExternalAboSession?>()
    val currentAbo: LiveData<ExternalAboSession?> = _currentAbo

    init {
        // Runs before observeForever, so the observer receives this first value as soon as it is
        // attached.
        reloadCurrentAbo()
        EventPoster.register("evAppInitDone", this)
        EventPoster.register("evDocAccessUpdated", this)
        EventPoster.register("evExternalAboCheckStatusValid", this)
        EventPoster.register("evExternalAboCheckStatusInvalid", this)
        EventPoster.register("evExternalAboCheckStatusFailedToCheck", this)
        EventPoster.register("evConsentChanged", this)
        // Every published value triggers the observer, even when it equals the previous one, so
        // each reload with a session enqueues the worker again.
        currentAbo.observeForever { externalAboSession ->
            npgCookiesManager.setSessionCookie(externalAboSession?.sessionId)
            externalAboSession?.let {
                reloadOnlineData()
            }
        }
    }

    private fun getAnonymousAccessItems(isLoggedIn: Boolean): List<Avo.AnonymousAppstorePurchase>? {
        // Returns null for a logged-in user. Otherwise it returns a one-element list built from
        // locally held access, for example online access only gives items ["plus"].
        if (isLoggedIn) return null
        val anonymousItems = mutableListOf<String>()
        if (accessPolicy.hasOnlineAccess()) {
            anonymousItems.add("plus")
        }
        if (accessPolicy.hasEpaperAccess()) {
            anonymousItems.add("epaper")
        }
        // Uses the product id of the first abo access item, with an empty product id when there
        // are no items.
        val productId = accessPolicy.getAboAccessItems().firstOrNull()?.productId.orEmpty()
        return listOf(
            Avo.AnonymousAppstorePurchase(
                anonymousItems,
                productId
            )
        )
    }

    private fun reloadCurrentAbo() {
        val abo = fetchCurrentAbo()
        // Uses setValue, so it must run on the main thread. This includes calls from uiEvent.
        _currentAbo.value = abo
        updateTrackingEntity(abo)
    }

    private fun reloadOnlineData() {
        val data = Data.Builder().apply {
            // The id may be null when there is no session or no user info. The worker then
            // receives no value under this key.
            putString("kPlenigoId", fetchCurrentAbo()?.userInfo?.plenigoid)
        }.build()
        val request = OneTimeWorkRequestBuilder<LoadOnlineDataWork>()
            .setInputData(data)
            .build()
        // KEEP means a request is ignored while unique work under this name is still pending or
        // running, so repeated reloads do not stack loads.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "LoadOnlineDataWorkTag",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    private fun trackUserLogin() {
        reloadCurrentAbo()
        // Reads the session again after the reload, and sends trackUserId only when an id exists.
        val plenigoId = fetchCurrentAbo()?.userInfo?.plenigoid
        plenigoId?.let { trackingManager.trackUserId(it) }
    }

    private fun trackUserLogout(externalAboSession: ExternalAboSession?) {
        reloadCurrentAbo()
        // Launch tracking fires only when the event data is a session that is explicitly disabled.
        // Null data or data of another type skips it.
        if (externalAboSession?.isEnabled == false) {
            trackingManager.trackAppLaunch()
        }
    }

    private fun updateTrackingEntity(externalAboSession: ExternalAboSession?) {
        val plenigoId = externalAboSession?.userInfo?.plenigoid
        // Access held by the local policy alone is enough to count as online access, even with no
        // session.
        val hasOnlineAccess =
            (accessPolicy.hasOnlineAccess() || externalAboSession?.hasOnlineAccess() == true)
        val entity = Avo.UserEntity(
            plenigoId = plenigoId,
            userType = when {
                // Example: a session without online access from either source gives REGISTERED,
                // and a null session gives ANONYMOUS whatever the access.
                externalAboSession == null -> Avo.UserType.ANONYMOUS
                hasOnlineAccess -> Avo.UserType.PREMIUM
                else -> Avo.UserType.REGISTERED
            },
            isLoggedIn = externalAboSession != null,
            onlineAccess = hasOnlineAccess,
            productString = externalAboSession?.userSubscriptions?.productString,
            accessItems = externalAboSession?.accessRights?.items,
            anonymousAppstorePurchases = getAnonymousAccessItems(!plenigoId.isNullOrEmpty()),
            allSubscriptionItems = externalAboSession?.userSubscriptions?.getAllItems()
        )
        trackingManager.updateUserEntity(entity)
    }

    /**
     * Queries the access policy directly instead of the cached LiveData value.
     */
    fun hasActiveAbo(): Boolean = fetchCurrentAbo() != null

    override fun uiEvent(id: String?, data: Any?): Boolean =
        when (id) {
            "evDocAccessUpdated" -> {
                reloadCurrentAbo()
                true
            }
            "evAppInitDone" -> {
                reloadCurrentAbo()
                true
            }
            "evConsentChanged" -> {
                reloadCurrentAbo()
                true
            }
            "evExternalAboCheckStatusInvalid",
            "evExternalAboCheckStatusFailedToCheck" -> {
                // Both the invalid and the failed-to-check outcomes go through the logout path.
                trackUserLogout(data as? ExternalAboSession)
                true
            }
            "evExternalAboCheckStatusValid" -> {
                trackUserLogin()
                true
            }
            else -> false
        }

    fun fetchCurrentAbo(): ExternalAboSession? =
        accessPolicy.getAllExternalAbos().firstOrNull() as? ExternalAboSession
}
