// Stands in for ThinDownloadManager (com.thin.downloadmanager): one download, from a URI to a
// destination file URI.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final Uri uri;
    private Uri destinationUri;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    private Priority priority = Priority.NORMAL;
    private Object downloadContext;
    private boolean deleteDestinationFileOnFailure = true;
    private boolean downloadResumable;
    private DownloadStatusListenerV1 statusListener;
    private int downloadId;
    volatile int downloadState;
    volatile boolean cancelled;

    /**
     * Accepts any URI, null included, and a scheme other than http or https fails only when the
     * download runs, with ERROR_MALFORMED_URI; the library's constructor throws at once.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public DownloadRequest setDeleteDestinationFileOnFailure(boolean deleteOnFailure) {
        this.deleteDestinationFileOnFailure = deleteOnFailure;
        return this;
    }

    public DownloadRequest setDownloadResumable(boolean downloadResumable) {
        this.downloadResumable = downloadResumable;
        return this;
    }

    /**
     * The library also takes its older DownloadStatusListener through setDownloadListener, but
     * this stub has only this listener.
     */
    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public Object getDownloadContext() {
        return downloadContext;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean getDeleteDestinationFileOnFailure() {
        return deleteDestinationFileOnFailure;
    }

    public boolean isResumable() {
        return downloadResumable;
    }

    public DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }

    public int getDownloadId() {
        return downloadId;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }
}
