/*
 * A download manager that does nothing: start and cancel calls are ignored, and all removal and
 * list-cancel methods return false.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.MediaItem;

import java.util.List;

public class NullDownloadManager extends ContentDownloadManager {
    public NullDownloadManager(Context mContext, ContentManager mContentManager) {
        super(mContext, mContentManager);
    }

    @Override
    public void startDownload(MediaItem item) {

    }

    @Override
    public void cancelDownload(MediaItem item) {

    }

    @Override
    public void cancelDownloads() {

    }

    /**
     * false signals that nothing was removed.
     */
    @Override
    public boolean removeDownloadedItem(MediaItem item) {
        return false;
    }

    @Override
    public boolean removeDownloadedItems(List<? extends MediaItem> items) {
        return false;
    }

    @Override
    public boolean cancelDownloadeds(List<? extends MediaItem> items) {
        return false;
    }
}
