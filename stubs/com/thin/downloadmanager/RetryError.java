// Stands in for ThinDownloadManager (com.thin.downloadmanager): a download has no retry left.
package com.thin.downloadmanager;

public class RetryError extends Exception {
    public RetryError() {
        super("Maximum retry exceeded");
    }
}
