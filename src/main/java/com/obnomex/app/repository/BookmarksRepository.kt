/*
 * Publishes the bookmark list from the bookmarks manager as LiveData and reloads it on the IO
 * dispatcher whenever a bookmarks-updated event arrives. A per-page bookmarked flag is derived by
 * combining the current subscription session from AboRepository with that list.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import app.bookmarks.BookmarkItem
import app.bookmarks.BookmarksManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Repository to retrieve all bookmarks and to observe their changes
 */
class BookmarksRepository(
    private val bookmarksPolicy: BookmarksManager,
    private val externalAboRepository: AboRepository,
    private val externalScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : EventListener {

    private val _bookmarks = MutableLiveData<List<BookmarkItem>>()
    val bookmarks: LiveData<List<BookmarkItem>>
        get() = _bookmarks

    init {
        reloadBookmarks()
        EventPoster.register("evBookmarksUpdated", this)
    }

    private fun reloadBookmarks() = externalScope.launch(ioDispatcher) {
        // Posts only when the model and its list are non-null, so a missing model keeps the
        // earlier list.
        bookmarksPolicy.bookmarksModel?.bookmarks?.let {
            _bookmarks.postValue(it)
        }
    }

    /**
     * Return LiveData that will return whether or not current page is bookmarked
     */
    fun isBookmarked(issueId: Int, pageNumber: Int, articleId: String): LiveData<Boolean> {
        return externalAboRepository
            .currentAbo
            .switchMap { abo ->
                bookmarks.map {
                    // The posted list is ignored. The flag comes from querying the manager, and is
                    // always false without a session.
                    abo != null && bookmarksPolicy.hasAvBookmark(issueId, pageNumber, articleId)
                }
            }
    }

    override fun uiEvent(id: String?, data: Any?): Boolean {
        return when (id) {
            "evBookmarksUpdated" -> {
                reloadBookmarks()
                true
            }
            else -> false
        }
    }
}
