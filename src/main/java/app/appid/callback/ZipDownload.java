/*
 * Keeps one zip download on disk: a directory holding a pack file and an info file, plus the
 * status, sizes and entry choice that DownloadManager queues and sorts. Existing downloads are
 * rebuilt by reading the info file, and the comparing constructors mark stored data as changed
 * when the caller's entry, version or size differ, parking the new values until getSize wipes the
 * folder and applies them. New downloads start through init or initWithNames and persist through
 * writeInfo, whose field order must match the loading constructor. Tasks are created lazily by
 * getTask and handed back to the manager through removeTask when released or cleared.
 */
package app.appid.callback;

import android.content.SharedPreferences;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.download.Download;
import app.download.DownloadStatus;
import app.groups.Issue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * ZipDownload manages the folder, info file and status of a zip download
 */
public class ZipDownload implements Download {
  /**
   * Set by the comparing constructors when the stored entry, version or size differ from the
   * caller's; getSize then copies the pending values below and clears it.
   */
  private boolean changed = false;
  private String entryName;
  private String version;
  private long date;
  private long totalSize;
  /**
   * -- Size that is downloaded
   */
  private long downloadedSize;

  /**
   * -- Flag to set download is secure or not
   */
  private boolean secure = false;

  /**
   * -- Token for the secure download
   */
  private String token = null;

  /**
   * -- Secret for the secure download
   */
  private String secret = null;

  private String pendingEntryName;
  private long pendingSize;
  private String pendingVersion;
  private String[] names;
  /**
   * Package-private; getName, getCacheDir and getFiles all derive from it, so it must be set
   * before they are called.
   */
  File dir;
  private File infoFile;
  private File packFile;
  private int status;

  /**
   * -- Manager for the downloads
   */
  private DownloadManager manager;

  /**
   * -- Task for download
   */
  ZipDownloadTask currentTask;

  /**
   * Constructor
   *
   * @param manager The download manager
   * @param dir The download dir
   *
   * @throws IOException
   */
  ZipDownload(DownloadManager manager, File dir) throws IOException {
    this.manager = manager;
    this.dir = dir;

    // Fields are read in exactly the order writeInfo writes them; any mismatch breaks loading, and
    // DownloadManager deletes folders whose info cannot be read.
    infoFile = new File(this.dir, "_zdlinfo_");
    DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
    try {
    packFile = new File(this.dir, dis.readUTF());
    entryName = dis.readUTF();
    version = dis.readUTF();
    date = dis.readLong();
    totalSize = dis.readLong();
    } finally {
      dis.close();
    }

    // 4: downloaded, 0: fresh, 3: queued
    if (packFile.exists()) {
      downloadedSize = packFile.length();
      // An existing but empty pack file counts as fresh (0); only a missing pack file means queued
      // (3).
      status = (downloadedSize != 0) ? 4 : 0;
    } else status = 3;
  }


  // Methods
  private void clearSizePrefs() {
    SharedPreferences prefs = App.get().getSharedPreferences("issuesInfoPreferences", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(String.format("issue_%d_unzipped_size_on_disk", getId()));
    editor.remove(String.format("issue_%d_cached_size_on_disk", getId()));
    editor.apply();
  }


  /**
   * ZipDownload - Methods
   *
   * # Notice: Sets secure download token
   */
  public void setToken(String token) {
    this.token = token;
  }

  /**
   * ZipDownload - Methods
   *
   * #Notice: Sets secure download secret
   */
  public void setSecret(String secret) {
    this.secret = secret;
  }

  /**
   * ZipDownload - Methods
   *
   * # Notice: Sets secure download
   */
  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  /**
   * ZipDownload - Methods
   */
  void setStatus(int status) {
    // Asking for 4 re-reads the pack length; with no pack file the status falls back to 0 and the
    // downloaded size to 0.
    if (status == 4) {
      if (packFile.exists()) {
        downloadedSize = packFile.length();
      } else {
        downloadedSize = 0;
        status = 0;
      }
    }
    this.status = status;
  }

  /**
   * ZipDownload - Methods
   */
  public void saveUnzippedSize(long size) {
    SharedPreferences prefs = App.get().getSharedPreferences("issuesInfoPreferences", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(String.format("issue_%d_unzipped_size_on_disk", getId()), size).apply();
  }

  @Override
  public int getId() {
    try {
      return Integer.parseInt(getName());
    } catch (Throwable e) {
      try {
        // Strips the last 12 characters, for example "42.preview.zip" becomes "42"; anything still
        // unparsable gives -1.
        return Integer.parseInt(getName().substring(0, getName().length() - 12));
      } catch (Throwable e1) {
        return -1;
      }
    }
  }

  @Override
  public Issue getIssue() {
    Issue issue = null;
    try {
      // Looks in the current page config first, then in the user issues model; exceptions from
      // either lookup are swallowed, so null means neither found it.
      issue = App.get().getCurrentAppContext().getPageConfig().getDocument(getId());
    } catch (Throwable e) {
    }

    if (null == (issue)) {
      try {
        issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(getId());
      } catch (Throwable e) {
      }
    }
    return issue;
  }

  @Override
  public File getCacheDir() {
    return new File(dir, "cache");
  }

  @Override
  public File getDirectory() {
    return dir;
  }

  @Override
  public synchronized int scaleProgress(int vProgress) {
    if (status == 0) {
      return 0;
    } else if (status == 4) {
      // Long arithmetic: vProgress 100 with 250 of 1000 bytes gives 25; a zero total returns 0
      // instead of dividing.
      if (totalSize == 0) return 0;
      else return (int)(vProgress * downloadedSize / totalSize);
    } else if (status == 3) {
      return vProgress;
    } else {
      // Other statuses scale by the running task: progress 30 of max 60 with vProgress 100 gives
      // 50, and no task gives 0.
      if (currentTask != null) vProgress = currentTask.getProgress() * vProgress / currentTask.getProgressMax();
      else vProgress = 0;

      return vProgress;
    }
  }

  @Override
  public File[] getFiles() {
    return dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File file, String name) {
        return !name.equals("_zdlinfo_");
      }
    });
  }

  /**
   * Cancels the current task, deletes the download folder and resets the state
   *
   * @return the value returned by the folder deletion
   */
  @Override
  public synchronized long getSize() {
    if (this.dir == null) return 0;
    if (currentTask != null) {
      // The task is cancelled and removed from the manager queue first, which may start the next
      // queued download.
      currentTask.cancel();
      manager.removeTask(currentTask);
    }
    currentTask = null;
    long size = DownloadManager.getFolderSize(dir);
    // Pending values from a comparing constructor take effect only here, after the old data is
    // gone.
    if (changed) {
      this.totalSize = pendingSize;
      this.version = pendingVersion;
      this.entryName = pendingEntryName;
      changed = false;
    }
    status = 0;

    clearSizePrefs();
    EventPoster.post("evIssueDirUpdate", new DownloadStatus(this, 9));

    return size;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public boolean isPreview() {
    return getName().endsWith(".preview.zip");
  }

  /**
   * ZipDownload - Methods
   *
   * # Notice: Returns the download task, creating a new one if none exists or the old one was cancelled with purge
   */
  public synchronized DownloadTask getTask(boolean start) {
    if (currentTask == null) {
      currentTask = new ZipDownloadTask(manager, this, start);
    }

    // The folder deletion runs inside this condition, and short-circuit evaluation limits it to
    // purged tasks with a directory; a result of 0 or more resets status and builds a fresh task.
    if ((this.currentTask.isCancelledWithPurge() && (this.dir != null) && (DownloadManager.getFolderSize(this.dir) >= 0))) {
      status = 0;
      currentTask = null;
      currentTask = new ZipDownloadTask(manager, this, start);
    }

    return currentTask;
  }

  public File getFolder() {
    return dir;
  }

  public synchronized DownloadTask getCurrentTaskOrNull() {
    return currentTask;
  }

  public String getToken() {
    return token;
  }

  public String getSecret() {
    return secret;
  }

  public String[] getNames() {
    return names;
  }

  public String getName() {
    return dir.getName();
  }

  public long getDate() {
    return date;
  }

  public String getEntryName() {
    return entryName;
  }

  public File getPackFile() {
    return packFile;
  }

  @Override
  public synchronized boolean startDownload() {
    return getTask(true).startDownload();
  }

  public long getTotalSize() {
    return totalSize;
  }

  public boolean isSecure() {
    return secure;
  }

  synchronized void releaseTask() {
    // removeTask drops this download from the queue, clears the active slot if it held this one
    // and starts the first queued download whose task starts, dropping those that refuse.
    manager.removeTask(currentTask);
    currentTask = null;
    status = 0;
  }

  void init(File parent, String fname, String entryName, String version, long size) {
    status = 0;
    // A null parent, as LocalZipDownload passes, leaves dir and both files unset.
    if (parent != null) {
      dir = new File(parent, fname);
      packFile = new File(dir, "_pack_");
      infoFile = new File(dir, "_zdlinfo_");
    }

    this.entryName = entryName;
    names = null;
    this.version = version;
    totalSize = size;
  }

  void initWithNames(File parent, String fname, String[] names, String version, long size) {
    status = 0;
    if (parent != null) {
      dir = new File(parent, fname);
      packFile = new File(dir, "_pack_");
      infoFile = new File(dir, "_zdlinfo_");
    }
    entryName = null;
    this.names = names;
    this.version = version;
    totalSize = size;
  }

  void writeInfo() {
    try {
      if (!dir.exists()) dir.mkdir();
      // An empty pack file makes the loading constructor report status 0 instead of 3.
      if (status == 0 && !packFile.exists()) packFile.createNewFile();
      if (!infoFile.exists()) infoFile.createNewFile();
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(infoFile));
      try {
      dos.writeUTF(packFile.getName());
      dos.writeUTF(entryName);
      dos.writeUTF(version);
      dos.writeLong(date);
      dos.writeLong(totalSize);
      } finally {
        dos.close();
      }
    } catch (Throwable e) {
      // Checked IOExceptions leave unchanged through rethrow although writeInfo declares none.
      throw rethrow(e);
    }
  }

  public void selectEntry(int id) {
    if (names == null || id >= names.length) return;
    entryName = names[id];
  }

  ZipDownload(DownloadManager manager, File dir, String[] names, String version, long size) throws IOException {
    this(manager, dir);
    boolean flg = false;
    // The stored entry counts as still valid if it matches any of the new names, for example
    // stored "a.pdf" against {"x.zip", "a.pdf"}.
    for (int j = 0; j < names.length; j++) {
      if (entryName.equals(names[j])) {
        flg = true;
        break;
      }
    }
    // pendingEntryName is null here, so applying it in getSize clears the entry until selectEntry
    // picks one.
    changed = !this.version.equals(version) || totalSize != size || !flg;
    pendingSize = size;
    pendingVersion = version;
    pendingEntryName = null;
    // Only status 1 or 2 triggers an immediate wipe and reinitialisation; otherwise the pending
    // values wait for a later getSize.
    if ((status == 1 || status == 2) && changed) {
      // Stored data is outdated: delete it and initialise again
      getSize();
      initWithNames(dir.getParentFile(), dir.getName(), names, version, size);
    }
  }

  ZipDownload(DownloadManager manager, File dir, String entryName, String version, long size) throws IOException {
    this(manager, dir);
    changed = !this.entryName.equals(entryName) || !this.version.equals(version) || totalSize != size;
    pendingSize = size;
    pendingVersion = version;
    pendingEntryName = entryName;
    if ((status == 1 || status == 2) && changed) {
      // Stored data is outdated: delete it and initialise again
      getSize();
      init(dir.getParentFile(), dir.getName(), entryName, version, size);
    }
  }

  ZipDownload(DownloadManager manager, File dir, String name, String[] names, String version, long size) {
    this.manager = manager;
    initWithNames(dir, name, names, version, size);
  }

  ZipDownload(DownloadManager manager, File dir, String name, String entryName, String version, long size) {
    this.manager = manager;
    init(dir, name, entryName, version, size);
  }

  // Rethrows the given throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
    // return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
