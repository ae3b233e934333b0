/*
 * Serialises the given items to a JSON array and sends it as a local broadcast, in the form both
 * content receivers parse.
 */
package com.obnomex.app.engine.audio

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obnomex.audio.content.AudioContentItem
import org.json.JSONArray

internal fun NPGAudioContentManager.publishProgressCoroutine(currentItems: List<AudioContentItem>) {
    try {
        val cItems = JSONArray()
        val size = currentItems.size
        for (item in currentItems) {
            cItems.put(item.toJson())
        }
        "publishProgress | array: $cItems".toLog()
        // The action must contain ".p4paudio.CONTENT_RECEIVED" for the receivers to accept it, and
        // the applicationId prefix scopes it to this app.
        val intent = Intent("$applicationId.p4paudio.CONTENT_RECEIVED")
        intent.putExtra("p4paudio.content", cItems.toString())
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    } catch (ex: Throwable) {
        "publishProgress | error: $ex".toLog()
        ex.printStackTrace()
    }
}
