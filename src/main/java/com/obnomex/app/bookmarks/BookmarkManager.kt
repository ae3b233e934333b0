/*
 * Adapts the app's BookmarksManager model to the TMGS BookmarkStore interface. getBookmarks
 * converts the model's cloud bookmarks into TmgsBookmarks and rebuilds the article lookup map, so
 * getBookmarkForArticle reflects only the most recent getBookmarks call. Each converted bookmark
 * keeps its source CloudBookmark in tag, and removal relies on it by editing a builder of the
 * model and saving in the background. Three event codes are registered at construction: a bookmark
 * update re-runs the organize query, and the two sync events switch the sync status on and off.
 */
package com.obnomex.app.bookmarks

import android.net.Uri
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark
import com.obnomex.p4p.tmgs.BookmarkStore
import com.obnomex.p4p.tmgs.TMGSFilter
import com.obnomex.p4p.tmgs.TMGSQuery
import com.obnomex.p4p.tmgs.TmgsBaseManager
import com.obnomex.p4p.tmgs.TmgsBookmark
import com.obnomex.p4p.tmgs.TmgsContentItem
import com.obnomex.p4p.tmgs.TmgsManager
import app.bookmarks.BookmarksManager

class BookmarkManager(
    private val appCallback: TmgsBaseManager,
    private val bookmarksPolicy: BookmarksManager
) :
    BookmarkStore(),
    EventListener {
    init {
        // These codes must match the strings tested in uiEvent, or the events are received but not
        // acted on.
        EventPoster.register("evBookmarksUpdated", this)
        EventPoster.register("evCloudManagerSyncStarted", this)
        EventPoster.register("evCloudManagerSync", this)
    }

    /**
     * A null item stores nothing and returns null. The lookup map is not updated here; it changes
     * only when getBookmarks runs.
     */
    override fun addBookmark(item: TmgsContentItem?): TmgsBookmark? {
        var b: TmgsBookmark? = null
        if (item != null) {
            b = TmgsBookmark(item)
            bookmarksPolicy.setAvBookmark(
                b.pdfPlaceId,
                b.documentId,
                b.articleId
            )
        }
        return b
    }

    override fun getBookmarkForArticle(item: TmgsContentItem?): TmgsBookmark? {
        // Ids of zero or below return null without a lookup.
        if (item == null || item.documentId <= 0) return null
        // The key is the two ids joined as text with a separator, e.g. documentId 12 and articleId
        // 345 give "12_345". It must be built the same way as the key written in getBookmarks.
        return mBookmarkedArticlesById[("" + item.documentId + "_" + item.articleId)]
    }

    override fun getBookmarks(): List<TmgsBookmark?> {
        val res: MutableList<TmgsBookmark?> = ArrayList()

        val models = bookmarksPolicy.bookmarksModel.bookmarks
        // A fresh map is built on every call and swapped in whole after the loop, so articles no
        // longer in the model drop out of lookups.
        val articleBookmarksById: HashMap<String, TmgsBookmark> = HashMap()
        for (b in models) {
            var bo: TmgsBookmark? = null
            // switch on the bookmark's type id less one (2 page, 3 cut-out, 6 article); other types
            // are skipped
            when (b.typeId - 1) {
                1 -> {
                    // Page and cut-out entries differ only in the first argument, 1 or 2, and both
                    // carry a file URI made from b.file.
                    bo = TmgsBookmark(
                        1,
                        b.issue,
                        b.priority,
                        b.timestamp,
                        Uri.fromFile(b.file).toString()
                    )
                }

                2 -> {
                    bo = TmgsBookmark(
                        2,
                        b.issue,
                        b.priority,
                        b.timestamp,
                        Uri.fromFile(b.file).toString()
                    )
                }

                5 -> {
                    bo = TmgsBookmark(
                        3,
                        b.issueId,
                        b.fileName,
                        b.groupId,
                        b.timestamp
                    )
                    // Here issueId stands in the documentId position and fileName in the articleId
                    // position, so a lookup matches only when the article's ids equal these values
                    // as text.
                    articleBookmarksById["" + b.issueId + "_" + b.fileName] = bo
                }
            }
            if (bo != null) {
                // The source model entry is kept so removeBookmark can cast it back to
                // CloudBookmark.
                bo.tag = b
                res.add(bo)
            }
        }
        mBookmarkedArticlesById = articleBookmarksById

        return res
    }

    override fun removeBookmark(item: TmgsBookmark?): Boolean {
        // A bookmark without a tag, such as one not produced by getBookmarks, cannot be mapped
        // back, so false is returned.
        if (item == null || item.tag == null) return false
        val mgr = bookmarksPolicy.bookmarksModel.toBuilder()
        mgr.removeBookmark2(item.tag as CloudBookmark)
        mgr.saveInBackground(true)
        return true
    }

    override fun removeBookmarks(list: MutableList<TmgsBookmark>?): Boolean {
        // Untagged entries are skipped, but the call still returns true. All removals share one
        // builder and one background save.
        if (list == null || list.isEmpty()) return false

        val mgr = bookmarksPolicy.bookmarksModel.toBuilder()
        for (b in list) {
            if (b.tag != null) {
                mgr.removeBookmark2(b.tag as CloudBookmark)
            }
        }
        mgr.saveInBackground(true)
        return true
    }


    override fun saveAndSync() {
        bookmarksPolicy.newBookmarksModelBuilder().saveInBackground(true)
    }

    override fun uiEvent(
        code: String?,
        parameter: Any?
    ): Boolean {
        when (code) {
            "evBookmarksUpdated" -> {
                // Without a TmgsManager the event is still reported as handled.
                val tmgs = TmgsManager.get() ?: return true
                val lastQuery = tmgs.lastBookmarksQuery
                if (lastQuery == null) {
                    // With no earlier query there is no filter to reuse, so a fresh start-up load
                    // is done instead.
                    tmgs.loadBookmarksOnStart(false)
                    return true
                }
                val locfilter = TMGSFilter.Builder().build()

                // Reading bookmarks calls getBookmarks, which also rebuilds the article map. The
                // previous filter is reused, or an empty one is built when the last query had
                // none.
                TMGSQuery.Builder()
                    .setType(TMGSQuery.QueryType.BOOKMARKS_ORGANIZE)
                    .setAppId(appCallback.appId)
                    .setSsoId(appCallback.ssoid)
                    .setBookmarks(bookmarks)
                    .setFilter(if (lastQuery?.filter == null) locfilter else lastQuery?.filter)
                    .build()
                    .loadFromServerAndCache("BOOKMARKS_ORGANIZE")
                return true
            }

            "evCloudManagerSyncStarted" -> {
                // The start and finish events set the sync status to true and false respectively.
                updateSyncStatus(true)
                return true
            }

            "evCloudManagerSync" -> {
                updateSyncStatus(false)
                return true
            }
        }

        // Codes not listed above are reported as not handled.
        return false

    }
}
