/*
 * Receives JSON strings from page JavaScript, parses them into a WebEvent and dispatches on the
 * event name. "login" runs the subscription-status use case on the external scope, and
 * "subscriptionRequired" may post navigation to the buy screen. "openLogin" and "openRegister"
 * post navigation to the login screen, and any other name goes to the listener. Parse errors and
 * exceptions thrown while handling are caught and printed, so nothing propagates back to the page.
 */
package com.obnomex.app.util.webview

import android.webkit.JavascriptInterface
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.k0.settings.ExternalAboStatusUseCase
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.util.web.model.WebEvent
import androidx.core.os.bundleOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.netzindianer.lr.R
import org.json.JSONException
import org.json.JSONObject

class WebMessageBridge constructor(
    private val loginUseCase: ExternalAboStatusUseCase,
    private val accessPolicy: SubscriptionAccess,
    private val appNavigator: AppEventManager,
    private val externalScope: CoroutineScope
) {

    /**
     * Nullable: events with unhandled names are dropped while no listener is set.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    /**
     * WebView calls JavascriptInterface methods on its JavaScript bridge thread, so this handling
     * and the listener callback run off the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        message.runCatching { JSONObject(message) }.mapCatching {
            WebEvent.fromJSON(json = it)
        }.mapCatching { event ->
            if (event == null) return@mapCatching

            when (event.name) {
                "login" -> {
                    // Login starts only for a non-empty string payload; any other payload is
                    // ignored.
                    val userId = event.data as? String

                    if (!userId.isNullOrEmpty()) {
                        externalScope.launch {
                            loginUseCase(parameters = userId)
                        }
                    }
                }
                "subscriptionRequired" -> {
                    // The buy screen is posted only when the payload is boolean true and
                    // hasOnlineAccess reports no access; false or a non-boolean payload does
                    // nothing.
                    val subscriptionRequired = event.data as? Boolean

                    if (subscriptionRequired != null) {
                        accessPolicy.hasOnlineAccess()

                        if (subscriptionRequired && !accessPolicy.hasOnlineAccess()) {
                            appNavigator.postEvent(ConsumableValue(value = R.id.action_global_fragment_buy))
                        }
                    }
                }

                "openLogin" -> {
                    val action = R.id.action_global_fragment_login
                    val args = bundleOf(WebViewModel.KEY_URL to "loginUrl")
                    val event = ConsumableValue(value = action, bundle = args)
                    appNavigator.postEvent(event = event)
                }
                "openRegister" -> {
                    val action = R.id.action_global_fragment_login
                    val args = bundleOf(WebViewModel.KEY_URL to "registerUrl")
                    val event = ConsumableValue(value = action, bundle = args)
                    appNavigator.postEvent(event = event)
                }
                else -> {
                    listener?.onWebEvent(event = event)
                }
            }
        }.onFailure {
            it.printStackTrace()
        }
    }

    interface Listener {
        @Throws(JSONException::class)
        fun onWebEvent(event: WebEvent)
    }
}
