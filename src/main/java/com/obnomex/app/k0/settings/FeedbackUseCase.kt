/*
 * Builds a feedback e-mail and hands it to the app navigator as an event instead of opening a mail
 * app itself. The recipient is chosen per language from the current app context's settings. The
 * body is filled with device, install, subscription and push details.
 */
package com.obnomex.app.k0.settings

import android.app.Application
import android.content.Context
import android.os.Build
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.PushManager
import com.obnomex.p4p.core.ApiParams
import com.obnomex.p4p.core.App
import app.core.model.CoreModel
import net.netzindianer.lr.R
import java.util.Locale

class FeedbackUseCase(
    application: Application,
    private val p4pInstanceParams: ApiParams,
    private val localizationPolicy: CoreModel,
    private val accessPolicy: SubscriptionAccess,
    private val appNavigator: AppEventManager,
    private val cleverPushManager: PushManager
) {

    private val context: Context = application.applicationContext

    fun sendFeedbackMail() {
        // Fallback order is device language, then "en", then "de", then an empty recipient. For
        // example, a device set to French with no "fr" entry gets the "en" address.
        var feedbackEmail: String? = null
        val appContext = App.getInstance().currentAppContext

        if (appContext != null) {
            val supportMailsMap = appContext.settings.feedbackEmail
            // Lowercased with Locale.ROOT so the key does not depend on locale-specific case
            // rules.
            val appLocale = Locale.getDefault().language.lowercase(Locale.ROOT)
            feedbackEmail = supportMailsMap.optString(appLocale, null)
            if (feedbackEmail == null) {
                feedbackEmail = supportMailsMap.optString("en", null)
                if (feedbackEmail == null) {
                    feedbackEmail = supportMailsMap.optString("de", null)
                }
            }
        }

        if (feedbackEmail == null) {
            feedbackEmail = ""
        }

        // The order must match the placeholders in feedbackBodyTemplate. A missing external
        // subscription or push subscription value becomes "" so every placeholder is still filled.
        val tempBodyVars = arrayOf(
            App.getInstance().appConfig.appVersion,
            "android ${Build.VERSION.RELEASE}",
            p4pInstanceParams.getDeviceInfo(),
            p4pInstanceParams.udid,
            p4pInstanceParams.appId,
            (accessPolicy.getFirstValidExternalAbo() as? ExternalAboSession)?.userInfo?.plenigoid
                ?: "",
            cleverPushManager.subscriptionResultData.value ?: ""
        )

        val mailDataEvent = ConsumableEvent.EmailIntentEvent(
            feedbackEmail,
            context.getString(R.string.feedbackSubject),
            context.getString(R.string.feedbackBodyTemplate, *tempBodyVars)
        )

        // The consumer of this event does the actual sending.
        appNavigator.postEvent(mailDataEvent)
    }

}
