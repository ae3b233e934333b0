/*
 * Logs out of the first valid external subscription and reports the result once through
 * loginStatus as a CountedEvent.
 */
package com.obnomex.app.k0.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.managers.AnalyticsTracker2
import kotlinx.coroutines.CoroutineDispatcher

class LogoutUseCase(
    private val accessPolicy: SubscriptionAccess,
    mainDispatcher: CoroutineDispatcher,
    private val trackingManager: AnalyticsTracker2
) : CoroutineUseCase<Unit, Unit>(mainDispatcher) {

    private val mutableLoginStatus = MutableLiveData<ConsumableEvent.CountedEvent<Boolean>>()
    val loginStatus: LiveData<ConsumableEvent.CountedEvent<Boolean>>  = mutableLoginStatus

    override suspend fun execute(parameters: Unit) {
        logout()
    }

    /**
     * The result is false when there is no ExternalAboSession to log out. App-launch tracking runs
     * either way.
     */
    private suspend fun logout(){
        val cachedABO = accessPolicy.getFirstValidExternalAbo()

        var logout = false
        if (cachedABO is ExternalAboSession) {
            logout = cachedABO.performLogout()
        }

        trackingManager.trackAppLaunch()

        // Assigning value rather than calling postValue requires the main thread.
        mutableLoginStatus.value = ConsumableEvent.CountedEvent(logout)
    }

}
