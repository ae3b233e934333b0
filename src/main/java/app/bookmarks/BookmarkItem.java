/*
 * Read-only view of one bookmark: accessors for its issue and issue id, file and file name, page
 * count, type, priority, group and timestamp.
 */
package app.bookmarks;

import app.groups.Issue;

import java.io.File;

public interface BookmarkItem {

	public abstract int getIssueId();
	public abstract Issue getIssue();
	public abstract File getFile();
	public abstract String getFileName();
	public abstract int getPageCount();
	public abstract int getTypeId();
	public abstract int getPriority();
	public abstract int getGroupId();
	public abstract long getTimestamp();
}
