/*
 * Android bound service that exposes the bookmark cloud manager through a binder stub, with each
 * call forwarded to the BookmarkCloudManager singleton. Several stub method names differ from the
 * manager calls they make, so the mapping below follows the code. Binding starts a session in the
 * app's session tracker and unbinding ends it. onStartCommand returns START_STICKY so the system
 * recreates the service after killing it.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.session.SessionTracker;
import com.obnomex.p4p.core.App;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {

    private final app.cloud.CloudBookmarksService.Stub binder = new app.cloud.CloudBookmarksService.Stub() {

        @Override
        public String getBookmarkTitle(String articleId) {
            // The argument is parsed as a bookmark's JSON, the bookmark is added, and the absolute
            // path of its cloud file is returned.
            CloudBookmark b = BookmarkCloudManager.getFactory().fromJsonString(articleId);
            File file = b.cloudFile.getFile();
            BookmarkCloudManager.get().addBookmark(b);
            return file.getAbsolutePath();
        }

        @Override
        public void addBookmark(int pdfId, int rawPageNo, String articleId) {
            BookmarkCloudManager.get().setAvBookmark(pdfId, rawPageNo, articleId);
        }

        @Override
        public int countBookmarks(int pdfId) {
            // Returns the manager's last-read raw page index for the issue, not a count.
            return BookmarkCloudManager.get().getLastReadRawPageIdx(pdfId);
        }

        @Override
        public boolean isBookmarked(int pdfId, int rawPageNo) {
            return BookmarkCloudManager.get().hasBookmark(pdfId, rawPageNo);
        }

        @Override
        public void syncBookmarks() {
            BookmarkCloudManager.get().synchronize();
        }

        @Override
        public void removeBookmark(int pdfId, int rawPageNo) {
            // Records rawPageNo as the issue's last read page.
            BookmarkCloudManager.get().setLastReadPage(pdfId, rawPageNo);
        }

        @Override
        public void renameBookmark(int pdfId, int rawPageNo, String path) {
            // Passes path as the article argument when clearing an audio/video bookmark.
            BookmarkCloudManager.get().unsetAvBookmark(pdfId, rawPageNo, path);
        }

        @Override
        public void saveBookmark(int pdfId, int rawPageNo, long date, int groupId) {
            // The long date is taken as epoch milliseconds for java.util.Date.
            BookmarkCloudManager.get().setBookmark(pdfId, rawPageNo, new Date(date), groupId);
        }

        @Override
        public boolean hasBookmark(int pdfId, int rawPageNo, String articleId) {
            return BookmarkCloudManager.get().hasAvBookmark(pdfId, rawPageNo, articleId);
        }

        @Override
        public void deleteBookmark(int pdfId, int rawPageNo) {
            BookmarkCloudManager.get().unsetBookmark(pdfId, rawPageNo);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        SessionTracker tracker = App.get().getSession();
        getClass().getSimpleName();
        tracker.startSession();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SessionTracker tracker = App.get().getSession();
        getClass().getSimpleName();
        tracker.endSession();
        return super.onUnbind(intent);
    }
}
