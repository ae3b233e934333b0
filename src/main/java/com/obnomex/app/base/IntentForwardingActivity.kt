/*
 * Receives a deep link, picks the activity that should show it, records it with DeepLinksManager
 * and starts that activity, then closes itself. The target depends on whether some activity is
 * already running: without one the app starts at SplashActivity, otherwise the link's host selects
 * the screen.
 */
package com.obnomex.app.base

import android.content.Intent
import android.os.Bundle
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity
import com.obnomex.app.main.splash.SplashActivity
import com.obnomex.app.managers.ActivityTracker
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.online.OnlineActivity
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

/**
 * Forwards an incoming deep link to the matching activity and hands it to the [DeepLinksManager].
 */
@AndroidEntryPoint
class IntentForwardingActivity : com.obnomex.app.base.Hilt_IntentForwardingActivity() {

    @Inject
    lateinit var deepLinksManager: DeepLinksManager
    @Inject
    lateinit var activitiesManager: ActivityTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate comes first because Hilt injects deepLinksManager and activitiesManager
        // there; reading them earlier would hit uninitialized lateinit fields.
        super.onCreate(savedInstanceState)

        val intent: Intent = intent
        val currentActivity = App.instance().getCurrentActivity() ?: activitiesManager.getActivity()
        val deepLink = intent.data
        if (deepLink != null) {
            // A link relaunched from the recent-apps list is still forwarded but is not queued
            // again as a pending deep link.
            val isFromHistory = intent.flags.and(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0

            // Only empty links or links with the app's own scheme are forwarded
            if (deepLink.toString().isEmpty() || deepLink.scheme == getString(R.string.deeplink_scheme)) {

                // For example, with an activity running, a host of epaper opens EpaperActivity
                // while an unknown host reopens the running activity's own class.
                val newActivityClass = when {
                    currentActivity == null -> SplashActivity::class.java
                    else -> when (deepLink.host) {
                        "epaper" -> EpaperActivity::class.java
                        "onboarding" -> OnBoardingActivity::class.java
                        "online" -> OnlineActivity::class.java
                        else -> currentActivity.javaClass
                    }
                }

                if (!isFromHistory) {
                    deepLinksManager.setPendingDeepLink(deepLink, DeepLinksManager.Origin.LAUNCHER, currentActivity == null)
                }
                try {

                    val newActivityClassIntent = Intent(this@IntentForwardingActivity, newActivityClass)

                    // The task-clearing flags are added only when switching to a different class,
                    // so the new screen replaces the existing task instead of stacking on it.
                    if (currentActivity != null && currentActivity::class.java != newActivityClass) {
                        newActivityClassIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                    }
                    startActivity(newActivityClassIntent)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }
        finish()
    }
}
