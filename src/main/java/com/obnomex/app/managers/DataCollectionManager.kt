/*
 * Switches Firebase Analytics and Crashlytics collection on or off, creating each Firebase
 * instance lazily on first use.
 */
package com.obnomex.app.managers

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

class DataCollectionManager {

    private val crashlytics: FirebaseCrashlytics by lazy { FirebaseCrashlytics.getInstance() }

    private val analytics: FirebaseAnalytics by lazy { Firebase.analytics }

    fun setAnalyticsEnabled(enabled: Boolean) {
        analytics.setAnalyticsCollectionEnabled(enabled)
        // Turning analytics off also clears the analytics data the SDK already holds for this app
        // instance.
        if (!enabled) {
            analytics.resetAnalyticsData()
        }
    }

    fun setCrashlyticsEnabled(enabled: Boolean) {
        crashlytics.setCrashlyticsCollectionEnabled(enabled)
    }
}
