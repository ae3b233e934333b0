/*
 * Extension helpers for activities and fragments. The size checks convert window bounds to dp and
 * compare them against orientation-dependent limits. The audio helpers route through
 * MediaControllerManager to NPGMediaBrowserService. requestAudioItems registers a local-broadcast
 * receiver and then starts the service with a GET_ITEMS intent, and the results come back to that
 * receiver. Each receiver passed in must later be released with unregisterContentReceiver.
 */
package com.obnomex.app.engine.audio.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.window.layout.WindowMetricsCalculator
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.audio.MediaControllerManager
import com.obnomex.audio.content.P4PAudioContentReceiver

private val serviceClass = NPGMediaBrowserService::class.java

fun Context.isPortrait() =
    resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/**
 * Reads the orientation from the application context's configuration, not from the activity's own
 * resources.
 */
fun AppCompatActivity.isActivityPortrait() =
    applicationContext.isPortrait()


/**
 * Example: a window 1080 px wide at density 2.625 is about 411 dp wide. In portrait that is under
 * 600, so the activity counts as compact; in landscape the height is compared with 480 instead.
 */
fun AppCompatActivity.isCompactActivity(): Boolean {
    val windowMetrics =
        WindowMetricsCalculator.getOrCreate()
            .computeCurrentWindowMetrics(this)
    val densityDp = resources.displayMetrics.density
    val widthDp = (windowMetrics.bounds.width()) / densityDp
    val heightDp = (windowMetrics.bounds.height()) / densityDp
    return if (this.isActivityPortrait()) {
        widthDp < 600f
    } else {
        heightDp < 480f
    }
}

/**
 * Returns false when the fragment is detached or its host is not an AppCompatActivity.
 */
fun Fragment.isCompactFragment() =
    (activity as? AppCompatActivity)?.isCompactActivity() ?: false

fun AppCompatActivity.bindMediaBrowser(savedInstanceState: Bundle?) {
    MediaControllerManager.connect(this, savedInstanceState, serviceClass)
}

fun AppCompatActivity.connectAudio() {
    MediaControllerManager.start(this)
}

fun AppCompatActivity.disconnectAudio() {
    MediaControllerManager.stop(this)
}

fun AppCompatActivity.requestAudioItems(
    contentReceiver: P4PAudioContentReceiver,
    p4pDocumentId: Int
) {
    // The receiver is registered before the service starts, so a reply broadcast sent right away
    // can still reach it.
    contentReceiver.let {
        LocalBroadcastManager.getInstance(this).registerReceiver(
            it, IntentFilter("net.netzindianer.lr.p4paudio.CONTENT_RECEIVED")
        )
    }

    val intent = Intent(this, serviceClass)
        .apply {
            action = "net.netzindianer.lr.p4pmediabrowser.action.GET_ITEMS"
            putExtra(
                "documentId",
                p4pDocumentId
            )
        }

    // Failures from startService are only printed; the receiver stays registered either way.
    try {
        startService(intent)
    } catch (thw: Throwable) {
        thw.printStackTrace()
    }
}

fun AppCompatActivity.unregisterContentReceiver(contentReceiver: P4PAudioContentReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(contentReceiver)
}
