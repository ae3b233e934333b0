package com.obnomex.app.util

/**
 * Reordering these constants changes their ordinal() and compareTo results for any code that
 * depends on them.
 */
enum class DownloadStatus {
    /**
     * Status of Issue unknown
     */
    UNDEFINED,
    /**
     * Issue is not accessible fot actual user
     */
    NO_ACCESS,
    /**
     * Issue is downloadable for actual user
     */
    DOWNLOADABLE,
    /**
     * Issue downloading is queued
     */
    DOWNLOAD_QUEUED,
    /**
     * Issue is downloading currently
     */
    DOWNLOADING,
    /**
     * Issue is downloaded
     */
    DOWNLOADED,
    /**
     * Issue was partially downloaded (error occurred)
     */
    PARTIAL_DOWNLOADED,
    /**
     * Issue is downloaded, but there is a new update
     */
    UPDATE_AVAILABLE;
}
