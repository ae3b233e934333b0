/*
 * Collects bookmark edits and publishes them. A removal moves the item to removedBookmarks and
 * marks the builder dirty. saveInBackground then builds a model and hands it to the bookmarks
 * manager on the scheduled executor.
 */
package app.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class BookmarksModelBuilder {
	protected boolean dirty = false;
	protected List<BookmarkItem> bookmarks = new ArrayList<>();
	protected List<BookmarkItem> removedBookmarks = new ArrayList<>();

	public BookmarksModel build() {
		return new BookmarksModel();
	}

	public void saveInBackground(final boolean force) {
		// Skips the save when nothing changed, unless force is set.
		if (!dirty && !force) {
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Any failure in build or publish is swallowed, so the caller gets no signal that
				// the save failed.
				try {
					BookmarksModel model = build();
					App.get().getBookmarksManager().setBookmarksModel(model);
				} catch (Throwable t) {
				}
			}
		};
		App.get().getScheduledExecutor().execute(task);
	}

	public boolean removeBookmark2(BookmarkItem bm) {
		// Marked dirty even when the item is absent, so a later non-forced save still runs.
		dirty = true;
		int idx = bookmarks.indexOf(bm);
		if (idx < 0) {
			return false;
		}

		removedBookmarks.add(bookmarks.get(idx));
		bookmarks.remove(idx);

		return true;
	}

}
