/*
 * Builds the bookmark list from all cloud bookmarks and removes those whose issue the user issues
 * model reports as inaccessible. When that model is null, nothing is filtered out.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;

import app.bookmarks.BookmarkItem;
import app.bookmarks.BookmarksModel;
import app.userissues.UserIssuesModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserIssueBookmarksModel extends BookmarksModel {

	protected UserIssueBookmarksModel() {
		bookmarks = new ArrayList<BookmarkItem>();
		
		// Filter out all pages that user doesn't have access to...
		List<CloudBookmark> avail = BookmarkCloudManager.get().getAllBookmarks(false);
		UserIssuesModel model = App.get().getUserIssuesManager().getUserIssuesModel();
		
		bookmarks.addAll(avail);
		// Iterator removal allows entries to be dropped while the list is being walked.
		for (Iterator<BookmarkItem> it = bookmarks.iterator(); it.hasNext();) {
			BookmarkItem bi = it.next();
			
			if (model != null) {
				boolean accessible = model.isAccessible(bi.getIssueId());
				if (!accessible) {
					it.remove();
				}	
			}
		}
	}
	
}
