/*
 * Holds a list of bookmark items. toBuilder copies that list into a new builder from the app's
 * bookmarks manager, so edits to the builder's list leave this model's list untouched.
 */
package app.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.List;

public class BookmarksModel {
	protected List<BookmarkItem> bookmarks;

	public List<BookmarkItem> getBookmarks() {
		return bookmarks;
	}

	public BookmarksModelBuilder toBuilder() {
		BookmarksModelBuilder result = App.get().getBookmarksManager().newBookmarksModelBuilder();
		// Clearing first means a builder that arrives pre-filled still starts with exactly this
		// model's items.
		result.bookmarks.clear();
		result.bookmarks.addAll(this.bookmarks);

		return result;
	}

}
