/*
 * Callback interface reporting a download task's progress counts and state changes.
 */
package app.appid.callback;

public interface ResultCallback {
    void onProgress(DownloadTask task, int downloaded, int total);

    void onStateChanged(DownloadTask task, int state);
}
