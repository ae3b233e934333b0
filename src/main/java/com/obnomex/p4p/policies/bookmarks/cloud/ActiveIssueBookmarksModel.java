/*
 * Builds a bookmark list from all cloud bookmarks and keeps only those whose issue id appears
 * among the current page configuration's documents or among the user's accessible issues. The page
 * configuration is checked first, so the accessible-issue list is scanned only for bookmarks not
 * found there.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;

import app.bookmarks.BookmarkItem;
import app.bookmarks.BookmarksModel;
import app.userissues.UserIssuesModel;
import app.groups.Issue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActiveIssueBookmarksModel extends BookmarksModel {

	protected ActiveIssueBookmarksModel() {
		bookmarks = new ArrayList<BookmarkItem>();
		
		List<CloudBookmark> avail = BookmarkCloudManager.get().getAllBookmarks(false);
		UserIssuesModel model = App.get().getUserIssuesManager().getUserIssuesModel();
		
		bookmarks.addAll(avail);
		// Removal goes through the iterator so the list can shrink while it is being walked.
		for (Iterator<BookmarkItem> it = bookmarks.iterator(); it.hasNext();) {
			boolean found = false;
			BookmarkItem bi = it.next();
			for (Issue i : App.get().getCurrentAppContext().getPageConfig().getAllDocuments()) {
				if (bi.getIssueId() == i.getId()) {
					found = true; break;
				}
			}

			if (!found) {
				boolean accessible = false;
				for (Issue i : model.listAccessibleIssues(null)) {
					if (bi.getIssueId() == i.getId()) {
						accessible = true; break;
					}
				}
				if (!accessible) {
					it.remove();
				}	
			}
		}
	}
	
}
