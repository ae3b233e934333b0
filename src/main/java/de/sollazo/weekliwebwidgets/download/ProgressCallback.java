/*
 * Carries the downloader, progress bar, item and shared id-to-item map for one DownloadTask. The
 * task casts its Callback to this type and reads these fields when progress or a result arrives.
 */
package de.sollazo.weekliwebwidgets.download;

import android.widget.ProgressBar;

import java.util.HashMap;

class ProgressCallback implements WISDownloader.DownloadTask.Callback {
    final WISDownloader downloader;
    final ProgressBar progressBar;
    final DownloadItem file;
    final HashMap      tasks;

    ProgressCallback(WISDownloader downloader, ProgressBar progressBar,
                     DownloadItem item, HashMap tasks) {
        this.downloader = downloader;
        this.progressBar = progressBar;
        this.file = item;
        this.tasks = tasks;
    }
}
