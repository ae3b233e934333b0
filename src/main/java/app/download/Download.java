/*
 * Common contract for a downloadable issue package; ZipDownload implements it and DownloadStatus
 * compares downloads through getId and isPreview.
 */
package app.download;

import app.groups.Issue;

import java.io.File;

public interface Download {

  public int getId();

  public Issue getIssue();

  public File getCacheDir();

  public File getDirectory();

  public int scaleProgress(int progress);

  public File[] getFiles();

  public long getSize();

  public int getStatus();

  public boolean isPreview();

  public boolean startDownload();
}
