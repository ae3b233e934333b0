/*
 * Wraps a RoomBookmarkDao and a bookmark list as the one-argument block that a transaction runner
 * calls with a continuation. Both are fixed at construction, and invoke only forwards them to the
 * DAO's superReplaceAll.
 */
package com.obnomex.app.data.local.room.dao;

import com.obnomex.app.data.bookmark.online.OnlineBookmark;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Transaction body for replaceAll: runs the inherited replaceAll implementation of the DAO.
 */
public final class BookmarkReplaceTransaction implements Function1<kotlin.coroutines.Continuation<? super kotlin.Unit>, Object> {

    public final RoomBookmarkDao owner;
    public final List<OnlineBookmark> bookmarks;

    public BookmarkReplaceTransaction(RoomBookmarkDao owner, List<OnlineBookmark> bookmarks) {
        this.owner = owner;
        this.bookmarks = bookmarks;
    }

    @Override
    public final Object invoke(kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
        // Calling superReplaceAll rather than replaceAll keeps this block from re-entering the
        // transactional override.
        return owner.superReplaceAll(bookmarks, continuation);
    }

}
