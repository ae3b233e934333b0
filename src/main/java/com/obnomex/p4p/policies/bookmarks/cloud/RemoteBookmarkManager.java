/*
 * Bookmark cloud manager that forwards operations to a bound CloudBookmarksService over Android
 * IPC. mService is set when the connection hands over a binder and cleared on disconnect or
 * shutdown. Until it is set, each method except shutdown returns false or 0, or does nothing. A
 * RemoteException is printed and mapped to the same defaults. setAvBookmark, setBookmark,
 * unsetAvBookmark and unsetBookmark fire a bookmarks-updated event only after the remote call
 * returns.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.core.App;

import app.cloud.CloudBookmarksService;

import java.util.Date;

/**
 * Remote Bookmarks Manager
 */
public class RemoteBookmarkManager extends BookmarkCloudManager {

    /**
     * Written by the connection callbacks and checked by every operation before use.
     */
    CloudBookmarksService mService;
    ServiceConnection mServiceConn;

    public RemoteBookmarkManager() {
        mService = null;
        // The connection object is kept so that shutdown can unbind with it.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stub.asInterface wraps the binder in the AIDL interface; the update event tells
                // listeners the service can now be queried.
                mService = CloudBookmarksService.Stub.asInterface(service);
                fireBookmarksUpdatedEvent();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
    }

    @Override
    public boolean addBookmark(CloudBookmark b) {
        if (mService == null) return false;

        try {
            String title = mService.getBookmarkTitle(b.toJSON().toString());
            return b.saveContent(title);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getLastReadRawPageIdx(int issueId) {
        if (mService == null) return 0;

        try {
            return mService.countBookmarks(issueId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public boolean hasAvBookmark(int issueId, int groupdId, String articleId) {
        if (mService == null) return false;

        try {
            return mService.hasBookmark(issueId, groupdId, articleId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasBookmark(int issueId, int pageNo) {
        if (mService == null) return false;

        try {
            return mService.isBookmarked(issueId, pageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setAvBookmark(int issueId, int groupId, String articleId) {
        if (mService == null) return;

        try {
            mService.addBookmark(issueId, groupId, articleId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * coreDate must be non-null: the NullPointerException from getTime() is not a RemoteException
     * and escapes the method.
     */
    @Override
    public void setBookmark(int issueId, int groupId, Date coreDate, int rawPageNo) {
        if (mService == null) return;

        try {
            mService.saveBookmark(issueId, groupId, coreDate.getTime(), rawPageNo);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLastReadPage(int issueId, int rawPageNo) {
        if (mService == null) return;

        try {
            mService.removeBookmark(issueId, rawPageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to sync before unbinding; any failure is printed, and mService is cleared
     * in every case.
     */
    @Override
    public void shutdown() {
        try {
            if (mService != null) mService.syncBookmarks();
            App.get().unbindService(mServiceConn);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        mService = null;
    }

    /**
     * Unlike the setters, this fires no update event itself.
     */
    @Override
    public void synchronize() {
        if (mService == null) return;

        try {
            mService.syncBookmarks();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetAvBookmark(int issueId, int groupId, String articleId) {
        if (mService == null) return;

        try {
            mService.renameBookmark(issueId, groupId, articleId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetBookmark(int issueId, int rawPageNo) {
        if (mService == null) return;

        try {
            mService.deleteBookmark(issueId, rawPageNo);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
