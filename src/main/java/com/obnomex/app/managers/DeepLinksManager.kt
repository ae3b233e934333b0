/*
 * Turns incoming deep link URIs into either a login action or a navigation event.
 * setPendingDeepLink is the entry point: launcher links go through navigateToDeepLink, which first
 * tries handleLoginDeepLink, while web links are passed on by starting IntentForwardingActivity. A
 * link with a non-empty "sessionid" query parameter runs loginUseCase in externalScope. Other
 * links are published on deepLinkEvent with a target activity chosen from the host.
 */
package com.obnomex.app.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.base.IntentForwardingActivity
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.k0.settings.ExternalAboStatusUseCase
import com.obnomex.app.online.OnlineActivity
import com.obnomex.p4p.core.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.netzindianer.lr.R
import java.util.concurrent.TimeUnit

class DeepLinksManager(
    private val applicationContext: Context,
    private val loginUseCase: ExternalAboStatusUseCase,
    private val externalScope: CoroutineScope
) {

    private val mutableDeepLink = MutableLiveData<ConsumableEvent.DeepLinkEvent>()
    val deepLinkEvent: LiveData<ConsumableEvent.DeepLinkEvent> = mutableDeepLink

    /**
     * Read from resources on first access and then cached.
     */
    val deepLinkScheme: String by lazy {
        applicationContext.getString(R.string.deeplink_scheme)
    }

    /**
     * Returns true once login is scheduled, not when it finishes. It returns false when sessionid
     * is missing or empty, or when an exception is thrown.
     */
    private fun handleLoginDeepLink(deepLink: Uri): Boolean {
        try {
            Log.i(TAG, "handleLoginDeepLink | deepLink: $deepLink")
            val sid = deepLink.getQueryParameter(PARAM_SID)
            if (sid.isNullOrEmpty()) {
                return false
            }

            externalScope.launch {
                Log.i(
                    TAG,
                    "handleLoginDeepLink | activity: ${App.getInstance().getCurrentActivity()}"
                )
                // With no current activity, login waits 2000 ms before it runs.
                val shouldDelay = App.getInstance().getCurrentActivity() == null
                if (shouldDelay) {
                    delay(TimeUnit.SECONDS.toMillis(2))
                }
                loginUseCase(sid)
            }
            return true
        } catch (t: Throwable) {
            t.printStackTrace()
            return false
        }
    }

    private fun navigateToDeepLink(deepLink: Uri): Boolean {
        Log.i(TAG, "navigateToDeepLink | deepLink: $deepLink")

        // A login link ends navigation here. For example, a link to host epaper with
        // ?sessionid=abc logs in and emits no navigation event.
        if (handleLoginDeepLink(deepLink)) {
            return true
        }

        // Host epaper maps to EpaperActivity, host online to OnlineActivity, and any other host to
        // null.
        val cls: Class<out NPGActivity>? = getMetaDataTargetIntent(deepLink)

        val pathSegments = deepLink.pathSegments
        // A path ending in "tutorial" gets "forced=true" appended; appendQueryParameter adds it
        // even if the parameter is already present.
        val deeplink: Uri = if (pathSegments.lastOrNull() == "tutorial") {
            deepLink.buildUpon().appendQueryParameter("forced", "true").build()
        } else {
            deepLink
        }

        Log.i(TAG, "navigateToDeepLink: $deeplink")
        // LiveData.setValue must be called on the main thread.
        mutableDeepLink.value = ConsumableEvent.DeepLinkEvent(deeplink, cls)

        return true
    }

    private fun getMetaDataTargetIntent(deepLink: Uri): Class<out NPGActivity>? {
        return when (deepLink.host) {
            "epaper" -> EpaperActivity::class.java
            "online" -> OnlineActivity::class.java
            else -> null
        }
    }

    fun setPendingDeepLink(
        deepLink: Uri,
        origin: Origin,
        isLoggedIn: Boolean,
    ): Boolean {
        Log.i(TAG, "setPendingDeepLink | deepLink: $deepLink, origin: $origin")
        return when(origin) {
            Origin.LAUNCHER -> {
                if (isLoggedIn) {
                    navigateToDeepLink(deepLink)
                } else {
                    // When the user is not logged in, a host-only link whose host is epaper,
                    // online or onboarding only attempts login. For example, a bare link to host
                    // onboarding without sessionid returns false and emits nothing.
                    val pathSegments = deepLink.pathSegments
                    if (pathSegments.isEmpty() && deepLinkHosts.contains(deepLink.host)) {
                        handleLoginDeepLink(deepLink)
                    } else {
                        navigateToDeepLink(deepLink)
                    }
                }
            }

            // External source: Website link action
            Origin.WEB -> {
                // Returns true even if starting the activity failed.
                handleThroughActivity(deepLink)
                true
            }
        }
    }

    /**
     * Starts IntentForwardingActivity with the deep link from the current activity.
     */
    private fun handleThroughActivity(deepLink: Uri) {
        try {
            val intent = Intent(applicationContext, IntentForwardingActivity::class.java).apply {
                data = deepLink
            }
            // Any throwable raised while starting the activity is caught and logged instead of
            // propagating.
            App.getInstance().getCurrentActivity().startActivity(intent)
        } catch (t: Throwable) {
            Log.i(TAG, "handleThroughActivity | error: $t")
            t.printStackTrace()
        }
    }

    enum class Origin {
        LAUNCHER,
        WEB,
    }

    companion object {
        private const val TAG = "DeepLinksManager"
        private const val PARAM_SID = "sessionid"
        private val deepLinkHosts = listOf("epaper", "online", "onboarding")
        const val DEFAULT_FLAG = 0
    }
}
