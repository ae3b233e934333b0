/*
 * Saves a cut-out of a PDF page as a cloud bookmark and reports whether a page already has one.
 * The controller holds the reader activity and the thumbnail size. The inner AddBookmarkTask runs
 * as an AsyncTask: onPreExecute shows blocking progress, doInBackground creates, stores and
 * registers the bookmark, and onPostExecute hides the progress again. Bookmarks are keyed by the
 * activity's issue id and the page index.
 */
package com.obnomex.pdf.tools;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.BookmarkCloudManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import net.netzindianer.lr.R;

public class BookmarkController {

    private PdfReaderActivity activity;
    protected int thumbWidth;
    protected int thumbHeight;

    public BookmarkController(PdfReaderActivity context){
        this.activity = context;

        this.thumbWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        this.thumbHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);

        // enlarge the thumbnail to the minimum width, keeping its aspect ratio
        int minWidth = this.activity.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        if(minWidth > this.thumbWidth){
            // Height is scaled before the width is replaced, because it needs the old width. For
            // example, 100x140 with a minimum of 150 becomes 150x210, and integer division
            // truncates any remainder.
            this.thumbHeight = this.thumbHeight * minWidth / this.thumbWidth;
            this.thumbWidth = minWidth;


        }

    }

    public boolean isBookmarked(PageView pageView){
        // Looks up by issue id and the view's page index, the same pair that AddBookmarkTask
        // stores.
        return BookmarkCloudManager.get().hasBookmark(this.activity.getIssueId(), pageView.getPageIndex());
    }


    public void release() {
        // Call this only when no task is pending and isBookmarked will not be called again,
        // because both read the activity.
        this.activity = null;
    }

    public class AddBookmarkTask extends AsyncTask<Void, Void, Boolean> {
        Bitmap thumbnail;
        PageView page;

        public AddBookmarkTask(Bitmap bitmap, PageView pageView){
            this.thumbnail = bitmap;
            int startingPageNumber = pageView.getLogicalPageNos()[0];
            this.page = pageView;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            CloudBookmark bookmark = BookmarkCloudManager.getFactory().createCutOut(thumbnail, BookmarkController.this.activity.getIssueId(), BookmarkController.this.activity.getGroupId(), BookmarkController.this.activity.getPdfReleaseDate(), page.getPageIndex());
            // The new bookmark goes through its JSON form. The parsed copy supplies the file path
            // the content is written to, and it is the object handed to the manager.
            CloudBookmark savedBookmark = BookmarkCloudManager.getFactory().fromJsonString(bookmark.toJSON().toString());
            bookmark.saveContent(savedBookmark.getCloudFile().getFile().getAbsolutePath());
            return BookmarkCloudManager.get().addBookmark(savedBookmark);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The "added" message is shown only when the bookmark was added.
            BookmarkController.this.activity.hideBlockingProgress();
            if (Boolean.TRUE.equals(aBoolean)) {
                BookmarkController.this.activity.showMsgOkDialog(0,R.string.pdf_bookmark_added,R.string.OK,null);
            }
        }

        @Override
        protected void onPreExecute() {
            BookmarkController.this.activity.showBlockingProgress(R.string.pdf_bookmark_adding);
        }
    }
}
