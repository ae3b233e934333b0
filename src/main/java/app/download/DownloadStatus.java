/*
 * Pairs a Download with a status code and classifies it: 4 completed, 3 queued, 5 to 7 failed.
 * equals compares by download id against an Issue, a Download or an Integer, so one status can be
 * matched by any of these.
 */
package app.download;

import app.groups.Issue;

public class DownloadStatus {
  /**
   * Members
   */
  protected Download download = null;
  protected int status = 0;

  // Construction
  public DownloadStatus(Download d, int status) {
    this.download = d;
    this.status = status;
  }


  // Methods
  public Download getDownload() {
    return this.download;
  }

  public boolean isCompleted() {
    return (this.status == 4);
  }

  public boolean isFailed() {
    return (this.status == 5 || this.status == 6 || this.status == 7);
  }

  public boolean isQueued() {
    return (this.status == 3);
  }


  // Override / Implement - Object
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Issue) {
      return !(((Issue) obj).getId() != download.getId());
    } else if (obj instanceof Download) {
      // Two downloads of one issue are unequal when only one is a preview.
      return !(((Download) obj).getId() != download.getId() || ((Download) obj).isPreview() != download.isPreview());
    } else if (obj instanceof Integer) {
      return !(((Integer) obj).intValue() != download.getId());
    }
    return false;
  }

}
