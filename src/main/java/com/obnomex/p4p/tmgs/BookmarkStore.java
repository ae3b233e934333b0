/*
 * Defines the shared base for bookmark storage: subclasses add, remove, list and save or sync
 * bookmarks, while this class keeps an article-id map for lookups and broadcasts sync status
 * through EventPoster.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventPoster;

import java.util.HashMap;
import java.util.List;

public abstract class BookmarkStore {
    /**
     * Maps article ids to bookmarks; the field is volatile, so a newly assigned map is seen by
     * other threads.
     */
    protected volatile HashMap<String, TmgsBookmark> mBookmarkedArticlesById = new HashMap<>();

    public abstract TmgsBookmark addBookmark(TmgsContentItem docItem);

    public abstract boolean removeBookmark(TmgsBookmark bookmark);
    public abstract boolean removeBookmarks(List<TmgsBookmark> toDelete);

    public abstract List<TmgsBookmark> getBookmarks();
    public TmgsBookmark getBookmarkForArticle(TmgsContentItem storeItem) {
        if (storeItem == null) {
            return null;
        }

        TmgsBookmark bm = mBookmarkedArticlesById.get(storeItem.articleId);
        // A bookmark counts as a match only if its document id also equals the item's, so the same
        // article id with another document id yields null.
        if (bm != null && bm.getDocumentId() == storeItem.documentId) {
            return bm;
        }

        return null;
    }

    /* Posts the sync status to the registered listeners */
    public void updateSyncStatus(boolean hasLoaded) {
        EventPoster.post("EV_BOOKMARKS_SYNC_STATUS_CHANGED", hasLoaded);
    }

    public abstract void saveAndSync();
}
