/*
 * Fetches the audio item list for one section over HTTP and turns each JSON entry into an
 * OnlineP4PAudioItem. It stores the list in the catalog under the section id and then publishes
 * it. updateOnlineAudio does all of this on the IO dispatcher, between a ContentUpdateStarted and
 * a ContentUpdateFinished event. It writes to the shared store inside a lock, and only after that
 * hands the items to the main dispatcher. Finally it unloads the resolver it was given.
 */
package com.obnomex.app.engine.audio

import android.content.Context
import com.obnomex.app.engine.audio.online.OnlineP4PAudioItem
import com.obnomex.audio.content.AudioContentCatalog
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.util.HttpRequest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray

class NPGAudioContentManager(
    context: Context,
    val applicationId: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher,
) : AudioContentCatalog(context, applicationId) {

    /**
     * Runs publishProgressCoroutine on the main dispatcher; it is called only after the store
     * update has finished.
     */
    private suspend fun storeItemsOnMain(items: List<AudioContentItem>) {
        withContext(mainDispatcher) {
            publishProgressCoroutine(items)
        }
    }

    /**
     * With a null resolver, items are built without one, no sorting happens and nothing is
     * unloaded at the end.
     */
    suspend fun updateOnlineAudio(sectionId: Int, contentResolver: P4PAudioItemContentResolver?) {
        withContext(ioDispatcher) {
            EventPoster.post("ContentUpdateStarted", null)

            runCatching {
                // The !! throws if any step of the chain yields null; runCatching catches this, so
                // nothing is stored but the finished event still follows.
                val p4pAudio =
                    App.get()?.getCurrentAppContext()?.getSettings()?.getParameters()?.getString("p4pAudio")!!
                // With p4pAudio P and sectionId 5, the URL becomes
                // P/download/list_v2/<applicationId>/5.
                val url =
                    "$p4pAudio/download/list_v2/${App.get().getAppConfig().applicationId}/$sectionId"
                val items = mutableListOf<AudioContentItem>()

                val response = HttpRequest.getText(url)
                if (response.isSuccessful()) {
                    val jsonArray = JSONArray(response.getResult())
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        items.add(
                            OnlineP4PAudioItem(
                                jsonObject,
                                contentResolver
                            )
                        )
                    }
                } else {
                    // A failed request skips storing the list and goes on to the finished event
                    return@runCatching
                }

                // Sorts in place before storing, so the store and the published list share one
                // order.
                contentResolver?.sortItems(items)
                // Locking on the store keeps the map update, the archive update and the refresh
                // together for other code that synchronizes on the same store.
                synchronized(getStore()) {
                    getStore().getItemsByDocId().put(
                        sectionId,
                        items
                    )
                    updateArchive(items)
                    refreshContent()
                }
                storeItemsOnMain(items)
            }.onFailure {
                it.printStackTrace()
            }

            // Reached after success, after a failed response, and after any exception caught
            // above.
            EventPoster.post("ContentUpdateFinished", null)

            contentResolver?.let { P4PMediaBrowserService.unloadContentResolver(it) }
        }
    }
}
