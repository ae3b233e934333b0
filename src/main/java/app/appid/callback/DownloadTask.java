/*
 * Contract for a task that starts or stops one ZipDownload; DownloadManager's removeTask and
 * enqueue drive it.
 */
package app.appid.callback;

public interface DownloadTask {
  public ZipDownload getZipDir();
  public boolean startDownload();
  public void stop();
}
