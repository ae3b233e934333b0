/*
 * Receives local broadcasts that carry a JSON array of audio items, builds AudioContentItems with
 * the resolver of an HtmlMediaRepository, and hands the list to the listener. The repository is
 * held weakly, so once it is gone, broadcasts are dropped.
 */
package com.obnomex.app.engine.audio

import android.content.Context
import android.content.Intent
import com.obnomex.app.repository.HtmlMediaRepository
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import java.lang.ref.WeakReference
import org.json.JSONArray

class P4PHtmlAudioContentReceiver(callback: P4PAudioContentReceiver.ContentListener, htmlMediaRepository: HtmlMediaRepository)
    : P4PAudioContentReceiver(callback, null, htmlMediaRepository.issueId) {

    /**
     * The weak reference keeps the receiver from holding the repository alive.
     */
    private val htmlRepositoryRef = WeakReference(htmlMediaRepository)

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        // A null action is still processed; only a non-null action without the CONTENT_RECEIVED
        // suffix is skipped.
        if (action != null && !action.contains(".p4paudio.CONTENT_RECEIVED")) {
            return
        }

        "onReceive | intent: $intent".toLog()

        val bundle = intent.extras
        if (bundle != null) {
            val content = bundle.getString("p4paudio.content", null)
            if (content != null) {
                val contentResolver = htmlRepositoryRef.get()?.audioContentResolver
                    ?: return

                "onReceive | contentResolver: $contentResolver".toLog()

                val items: MutableList<AudioContentItem> = ArrayList()
                // Any Throwable, including one thrown by the listener, is swallowed without
                // logging, and nothing is delivered.
                try {
                    val contentArray = JSONArray(content)
                    // Entries that are not JSON objects are skipped, so [{..}, 5, {..}] yields two
                    // items.
                    for (i in 0 until contentArray.length()) {
                        val itemObj = contentArray.optJSONObject(i)
                        itemObj?.let { AudioContentItem(it, contentResolver) }?.also(items::add)
                    }
                    items.size.toString().toLog()
                    // With no live listener, the parsed items are discarded.
                    listenerRef.get()?.onContentReceived(items)
                } catch (ex: Throwable) {
                    // malformed content is ignored
                }

            }

        }
    }
}
