/*
 * Abstract base for downloading media items and for removing or cancelling downloads. It holds the
 * content manager that implementations work against. P4PMediaBrowserService picks either a
 * downloading or a no-op subclass. The two event constants are string keys for download status
 * changes and download list changes.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.MediaItem;

import java.util.List;

public abstract class ContentDownloadManager {

    public static final String EV_DOWNLOAD_STATUS_CHANGED = "ev_download_status_changed";

    public static final String EV_DOWNLOADS_CHANGED = "ev_downloads_changed";
    protected ContentManager mContentManager;

    protected ContentDownloadManager(Context context, ContentManager manager) {
        mContentManager = manager;
    }

    abstract public void startDownload(MediaItem item);

    abstract public boolean removeDownloadedItem(MediaItem media);

    abstract public boolean removeDownloadedItems(List<? extends MediaItem> media);

    abstract public boolean cancelDownloadeds(List<? extends MediaItem> items);

    abstract public void cancelDownload(MediaItem item);

    abstract public void cancelDownloads();
}
