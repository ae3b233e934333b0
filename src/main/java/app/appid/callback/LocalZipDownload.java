package app.appid.callback;

import java.io.File;

/**
 * Placeholder zip download that does no work; handed out by ZipDownloadManager
 */
class LocalZipDownload extends ZipDownload {
  /**
   * Kept here because the folder passed to the parent is null, so the inherited getName would have
   * no folder to read.
   */
  String name;

  /**
   * Constructor
   *
   * @param manager The download manager
   * @param dir Not used, no directory is passed on
   * @param name The zip download name
   * @param names The list of entry names
   * @param version The version
   * @param totalSize The size
   */
  LocalZipDownload(DownloadManager manager, File dir, String name, String[] names, String version, long totalSize) {
    // Passing null as the folder means no folder, pack or info file is set.
    super(manager, null, name, names, version, totalSize);
    this.name = name;
  }

  @Override
  public int getId() {
    try {
      return Integer.parseInt(name);
    } catch (Throwable e) {
      try {
        // Strips the 12 characters of ".preview.zip", so "517.preview.zip" gives 517; any other
        // name gives -1.
        return Integer.parseInt(name.substring(0, name.length() - 12));
      } catch (Throwable e1) {
        return -1;
      }
    }
  }

  @Override
  public synchronized int scaleProgress(int vProgress) {
    return 0;
  }

  @Override
  public synchronized DownloadTask getTask(boolean service) {
    // The task never starts and stopping it has no effect.
    DownloadTask downloadTask = new DownloadTask() {
      @Override
      public ZipDownload getZipDir() {
        return LocalZipDownload.this;
      }

      @Override
      public boolean startDownload() {
        return false;
      }

      @Override
      public void stop() {
        // Does nothing
      }
    };

    return downloadTask;
  }

  @Override
  public synchronized DownloadTask getCurrentTaskOrNull() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Constructor
   *
   * @param manager The download manager
   * @param dir Not used, no directory is passed on
   * @param name The zip download name
   * @param entryName The entry name
   * @param version The version
   * @param totalSize The size
   */
  LocalZipDownload(DownloadManager manager, File dir, String name, String entryName, String version, long totalSize) {
    super(manager, null, name, entryName, version, totalSize);
    this.name = name;
  }

  @Override
  void setStatus(int status) {
    // Does nothing
  }

  @Override
  public File[] getFiles() {
    return new File[0];
  }

  @Override
  public int getStatus() {
    return 0;
  }

  @Override
  public void selectEntry(int id) {
    // Does nothing
  }
}
