/*
 * Parses CONTENT_RECEIVED broadcasts the same way as the HTML receiver, but holds its resolver
 * strongly and passes contentId to the base receiver. Parse and listener errors are logged rather
 * than swallowed silently.
 */
package com.obnomex.app.engine.audio

import android.content.Context
import android.content.Intent
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.P4PAudioItemContentResolver
import java.util.ArrayList
import org.json.JSONArray

class P4POnlineAudioContentReceiver(val contentId: Int, callback: P4PAudioContentReceiver.ContentListener, val contentResolver: P4PAudioItemContentResolver)
    : P4PAudioContentReceiver(callback, null, contentId) {

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        // A null action passes this filter, and so does any action containing the CONTENT_RECEIVED
        // suffix.
        if (action != null && !action.contains(".p4paudio.CONTENT_RECEIVED")) {
            return
        }

        "onReceive | intent: $intent".toLog()
        val bundle = intent.extras
        if (bundle != null) {
            val content = bundle.getString("p4paudio.content", null)
            if (content != null) {
                // This local copy simply shadows the constructor property of the same name.
                val contentResolver = contentResolver
                "onReceive | contentResolver: $contentResolver".toLog()
                val items: MutableList<AudioContentItem> = ArrayList()

                // On any error, the items parsed so far are not delivered.
                try {
                    val contentArray = JSONArray(content)
                    for (i in 0 until contentArray.length()) {
                        val itemObj = contentArray.optJSONObject(i)
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole array.
                        itemObj?.let { AudioContentItem(it, contentResolver) }?.also { items.add(it) }
                    }
                    // This count log is forced on, unlike the other log calls.
                    items.size.toString().toLog(enabled = true)
                    listenerRef.get()?.onContentReceived(items)
                } catch (ex: Throwable) {
                    "onReceive | error: $ex".toLog()
                    ex.printStackTrace()
                }
            }
        }
    }
}
