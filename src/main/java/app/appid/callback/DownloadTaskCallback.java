/*
 * Single callback interface that receives a DownloadTask through onTaskChanged.
 */
package app.appid.callback;

public interface DownloadTaskCallback {
  void onTaskChanged(DownloadTask task);
}
