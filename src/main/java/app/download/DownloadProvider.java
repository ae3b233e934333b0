/*
 * Decides how an issue's package is requested from the DownloadManager singleton, which the
 * constructor initialises on the downloads folder. createDownload uses secure entry names when the
 * issue has secure files and its group enables secure download for its variant, otherwise the
 * plain entry. When a file name is known it passes a two-name list, otherwise a single entry name.
 * Preview downloads follow the same pattern with a ".preview.zip" suffix and size 0.
 */
package app.download;

import com.obnomex.p4p.core.App;

import app.appid.callback.DownloadManager;
import app.appid.callback.ZipDownload;
import app.groups.Issue;

import java.util.Objects;

public class DownloadProvider extends StorageProvider {
  /**
   * DownloadProvider - Constructor
   */
  public DownloadProvider() {
    // Must run before any create call, since each one goes through DownloadManager.getInstance().
    DownloadManager.init(App.get().getApplicationContext(), getDownloadsFolder());
  }

  /**
   * createDownload - returns download
   *
   * @param issue Issue - issue to download
   *
   * @return Download - created download
   */
  @Override
  public Download createDownload(
      final Issue issue) {

    ZipDownload z = null;
    boolean hasSecureDownload = App.get().getDownloadPolicy().isSecureDownload();
    // Alternate issues read a separate group property; both default to false when absent.
    boolean issueHasSecureDownload = (issue.isAlternate()) ? issue.getGroup().getGroupProperties().getBoolean("secureDownloadAlternate", false) : issue.getGroup().getGroupProperties().getBoolean("secureDownload", false);
    if (issue.hasSecureFiles() && issueHasSecureDownload) {

      String secureNameFormat = issue.getSecureFileNameFormat();
      String fnameSecure;
      // The format receives the string "1", so a format such as "issue_%s.zip" yields
      // "issue_1.zip".
      if (null == (secureNameFormat)) fnameSecure = null;
      else fnameSecure = String.format(secureNameFormat, Integer.toString(1));

      if (null != (fnameSecure)) {
        z = DownloadManager.getInstance().obtainDownloadFromList(issue.getDownloadName(), new String[] { fnameSecure, issue.getSecureEntryName(1) }, issue.getVersion(), 0);
      } else {
        z = DownloadManager.getInstance().obtainDownload(issue.getDownloadName(), issue.getSecureEntryName(1), issue.getVersion(), 0);
      }
    } else {
      String fname = issue.getFileName();
      if (null == (fname)) {
        Objects.requireNonNull(App.get().getCurrentAppContext());
        z = DownloadManager.getInstance().obtainDownload(issue.getDownloadName(), issue.getEntryName(), issue.getVersion(), issue.getFileSize());
      } else {
        Objects.requireNonNull(App.get().getCurrentAppContext());
        z = DownloadManager.getInstance().obtainDownloadFromList(issue.getDownloadName(), new String[] { fname, issue.getEntryName() }, issue.getVersion(), issue.getFileSize());
      }
    }

    // Only a true policy flag is applied; a false policy leaves the download's own secure flag
    // untouched.
    if (null != (z) && hasSecureDownload) {
      z.setSecure(hasSecureDownload);
    }

    return z;
  }

  /**
   * createPreviewDownload - returns preview download
   *
   * @param issue Issue - issue to download
   *
   * @return Download - created download
   */
  @Override
  public Download createPreviewDownload(
      final Issue issue) {

    String fname = issue.getFileName();
    // A file name "42.zip" gives "42.zip.preview.zip" as the first list entry; without a file name
    // only the preview entry name is offered.
    String fnamePreview = (null == (fname)) ? null : fname + ".preview.zip";
    if (fnamePreview == null) {
      return DownloadManager.getInstance().obtainDownload(issue.getPreviewDownloadName(), issue.getPreviewEntryName(), issue.getVersion(), 0);
    } else {
      return DownloadManager.getInstance().obtainDownloadFromList(issue.getPreviewDownloadName(), new String[] { fnamePreview, issue.getPreviewEntryName() }, issue.getVersion(), 0);
    }
  }
}
