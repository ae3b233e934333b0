/*
 * Flips the av bookmark of one article in an issue and reports the outcome as a Result.
 * toggleAvBookmark moves the work onto the IO dispatcher. setAvBookmarkState reads the current
 * state and sets or unsets the bookmark to match, then asks a fresh bookmarks model builder to
 * save in the background.
 */
package com.obnomex.app.usecases.pdfarticle

import com.obnomex.app.util.Result
import app.bookmarks.BookmarksManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class ToggleAvBookmarkUseCase(
    private val bookmarksPolicy: BookmarksManager,
    private val ioDispatcher: CoroutineDispatcher,
) {

    private fun setAvBookmarkState(
        articleId: Int,
        issueId: Int,
        issueDate: String,
    ) {
        if (bookmarksPolicy.hasAvBookmark(issueId, articleId, issueDate)) {
            bookmarksPolicy.unsetAvBookmark(issueId, articleId, issueDate)
        } else {
            bookmarksPolicy.setAvBookmark(issueId, articleId, issueDate)
        }
        // The save follows both branches, so adding and removing a bookmark are both persisted.
        bookmarksPolicy.newBookmarksModelBuilder()
            .saveInBackground(true)
    }

    suspend fun toggleAvBookmark(
        articleId: Int,
        issueId: Int,
        issueDate: String,
    ): Result<Unit> {
        try {
            return withContext(ioDispatcher) {
                setAvBookmarkState(articleId, issueId, issueDate)
                Result.Success(Unit)
            }
        } catch (e: Exception) {
            // An exception from the manager comes back as Result.Error and is not rethrown to the
            // caller.
            return Result.Error(e)
        }
    }
}
