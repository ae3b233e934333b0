/*
 * Base class for bookmark storage. Subclasses keep last-read pages, Av bookmarks and custom
 * key-value bookmarks. This class holds the current BookmarksModel and posts evBookmarksUpdated
 * each time it is replaced.
 */
package app.bookmarks;

import com.obnomex.events.EventPoster;

import java.util.List;

public abstract class BookmarksManager {
    private BookmarksModel mBookmarksModel;

	public void onEnterBookmarksScreen() {
	}

	public synchronized BookmarksModel getBookmarksModel() {
		return mBookmarksModel;
	}

	public abstract int getLastReadPage(int issueId);

	public abstract void setLastReadPage(int issueId, int page);

	public abstract void setAvBookmark(int pageId, int extent, String contentName);

	public abstract boolean hasAvBookmark(int pageId, int type, String name);

	public abstract void unsetAvBookmark(int pageId, int type, String name);

    /**
     * Overridable factory: BookmarksModel.toBuilder obtains its builder through this method, so a
     * subclass can supply its own builder type.
     */
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new BookmarksModelBuilder();
    }

    /**
     * Synchronized together with getBookmarksModel, because saveInBackground calls this from the
     * scheduled executor. Posting inside the lock means listeners receive the model that is now
     * stored.
     */
    public synchronized void setBookmarksModel(BookmarksModel model) {
        this.mBookmarksModel = model;
        EventPoster.post("evBookmarksUpdated", model);
	}

    public abstract void setCustomKVBookmark(String key, String value);

    public abstract boolean hasCustomKVBookmark(String key);

    public abstract <T> List<T> getCustomKVBookmarks(String segment);

    public abstract void unsetCustomKVBookmark(String key);

}
