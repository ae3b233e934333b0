/*
 * Starts a check of an external subscription session and shows a login dialog once the session
 * reports its status. execute registers this object for three status events, then creates and adds
 * a new ExternalAboSession unless a valid one already exists. The session reports its outcome
 * through EventPoster, and uiEvent maps each event name to a status for onStatusChanged.
 */
package com.obnomex.app.k0.settings

import android.app.Application
import com.obnomex.app.NPGApp
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.DialogType
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import app.groups.ExternalAbo
import kotlinx.coroutines.CoroutineDispatcher

class ExternalAboStatusUseCase(
    private val application: Application,
    private val accessPolicy: SubscriptionAccess,
    private val mainDispatcher: CoroutineDispatcher
) : CoroutineUseCase<String, Unit>(mainDispatcher), EventListener {

    /**
     * Registration comes before the session is added, so this listener is in place for the status
     * events that follow. It still runs when the method returns early.
     */
    override suspend fun execute(sessionId: String) {
        EventPoster.register("evExternalAboCheckStatusValid", this)
        EventPoster.register("evExternalAboCheckStatusInvalid", this)
        EventPoster.register("evExternalAboCheckStatusFailedToCheck", this)
        if (accessPolicy.validExternalAbos.isNotEmpty()) {
            return
        }
        (application as? NPGApp)?.let {
            val sso = it.bookmarkRepositoryProvider.get()
            val plenigo = it.bookmarkCloudProvider.get()
            val abo = ExternalAboSession(sso, plenigo, sessionId)
            accessPolicy.addExternalAbo(abo)
        }
    }

    /**
     * INVALID and FAILED_TO_CHECK both show LOGIN_FAILED, and true is always returned to mark the
     * event as handled.
     */
    private fun onStatusChanged(status: ExternalAbo.AboStatus): Boolean{
        when (status) {
            ExternalAbo.AboStatus.VALID -> {
                DialogType.showDialog(DialogType.LOGIN_SUCCESSFUL)
            }
            ExternalAbo.AboStatus.INVALID -> {
                DialogType.showDialog(DialogType.LOGIN_FAILED)
            }
            ExternalAbo.AboStatus.FAILED_TO_CHECK -> {
                DialogType.showDialog(DialogType.LOGIN_FAILED)
            }
        }
        return true
    }

    /**
     * Returns false for any other or null event type, leaving it unhandled.
     */
    override fun uiEvent(eventType: String?, eventData: Any?): Boolean {
        when (eventType){
            "evExternalAboCheckStatusValid" -> {
                return onStatusChanged(ExternalAbo.AboStatus.VALID)
            }
            "evExternalAboCheckStatusInvalid" -> {
                return onStatusChanged(ExternalAbo.AboStatus.INVALID)
            }
            "evExternalAboCheckStatusFailedToCheck" -> {
                return onStatusChanged(ExternalAbo.AboStatus.FAILED_TO_CHECK)
            }
        }
        return false
    }

}
