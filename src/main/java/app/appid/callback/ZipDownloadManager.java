/*
 * Overrides the manager so each obtain call returns a new LocalZipDownload that keeps no directory
 * and never starts, with no lookup or queueing; construction failures give null. stopAll does
 * nothing because these placeholders report no current task.
 */
package app.appid.callback;

/**
 * ZipDownloadManager is used without a writable storage volume and hands out LocalZipDownload placeholders
 */
public class ZipDownloadManager extends DownloadManager {
  @Override
  public ZipDownload obtainDownload(String name, String entryName, String version, long totalSize) {
    ZipDownload zipDownload = null;

    try {
      zipDownload = new LocalZipDownload(this, null, name, entryName, version, totalSize);
    } catch (Throwable thr) {
      zipDownload = null;
    }

    return zipDownload;
  }

  @Override
  public ZipDownload obtainDownloadFromList(String name, String[] names, String version, long totalSize) {
    ZipDownload zipDownload = null;

    try {
      zipDownload = new LocalZipDownload(this, null, name, names, version, totalSize);
    } catch (Throwable thr) {
      zipDownload = null;
    }

    return zipDownload;
  }

  @Override
  public synchronized void stopAll() {
    // Does nothing
  }
}
