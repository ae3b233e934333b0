// Stands in for ThinDownloadManager (com.thin.downloadmanager): how a download retries after a
// connection failure.
package com.thin.downloadmanager;

public interface RetryPolicy {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    float getBackOffMultiplier();

    /** Throws once no retry is left. */
    void retry() throws RetryError;
}
