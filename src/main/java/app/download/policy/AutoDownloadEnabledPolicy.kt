/*
 * Switches the auto-download feature on for every subclass, while keeping the download-queue
 * behaviour of its parent.
 */
package app.download.policy

abstract class AutoDownloadEnabledPolicy : DownloadQueuePolicy() {

    override val isAutoDownloadAvailable: Boolean
        get() = true
}
