/*
 * Opens the item behind a clicked search bookmark. Bookmarks of kind 3 that carry an item go to
 * articleClicked. Every other bookmark must carry a BookmarkItem whose issue, if it has one, is
 * opened as a pdf through the app's IssueOpener. The constructor gives BookmarkProvider this
 * handler as its bookmark IO.
 */
package com.obnomex.p4p.tmgs;

import app.bookmarks.BookmarkItem;
import app.issueopen.IssueOpener;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PFragment;
import com.obnomex.pdf.PdfReader;

public abstract class TMGSBookmarkHandler extends DefaultTmgsCallback {

    public TMGSBookmarkHandler() {
        super();
        mBookmarksIO = new BookmarkProvider(this);
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment fragment, TmgsBookmark bookmark) {
        // kind 3: bookmark of an article result
        if (bookmark.kind == 3 && bookmark.item != null) {
            return articleClicked(fragment, bookmark.item);
        }

        IssueOpener bco = App.getInstance().getIssueOpener();
        P4PBaseActivity activity = fragment.getP4PBaseActivity();
        // The tag is cast without a check, so any bookmark that is not an article result must
        // carry a BookmarkItem tag.
        BookmarkItem bookmarkItem = (BookmarkItem) bookmark.tag;
        boolean opened = false;
        if (bookmarkItem.getIssue() != null) {
            if (!bookmarkItem.getIssue().getType().equals("pdf")) {
                throw new IllegalArgumentException("Type: " + bookmarkItem.getIssue().getType() + " not supported yet");
            }
            PdfReader.Builder result = bco.buildPdfReader(activity, bookmarkItem.getIssue(), bookmarkItem.getPriority(), true, false);
            if (result != null) {
                opened = result.start();
            }
        }
        // False when the item has no issue, when buildPdfReader returns null, or when start()
        // reports failure.
        return opened;
    }
}
