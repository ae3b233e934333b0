package app.appid.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import app.download.Download;
import app.download.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
  public static final int DEFAULT_FLAGS = 0;

  /**
   * -- Connectivity manager subsystem
   */
  private ConnectivityManager connectivity;

  /**
   * -- Directory for root
   */
  private File rootDir;

  /**
   * -- Singleton instance of the manager
   */
  private static DownloadManager instance = null;

  /**
   * -- List of downloads
   */
  private LinkedList<ZipDownload> downloads;

  /**
   * -- Active download
   */
  private ZipDownload activeDownload = null;
  /**
   * A single thread, so scheduled download tasks run one at a time.
   */
  static ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * getFolderSize - helper that passes the folder to FileUtils.deleteDir and returns its result
   */
  public static long getFolderSize(File dir) {
    return FileUtils.deleteDir(dir);
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns instance of manager
   */
  public static DownloadManager getInstance() {
    return instance;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns executor for scheduling download tasks
   */
  public static Executor getExecutor() {
    return executor;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Initializes the manager for root directory
   */
  public static void init(Context context, File dir) {
    // Fails fast because the connectivity service comes from the context.
    if (context == null) throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
    if (instance != null) {
      instance = null;
      System.gc();
    }

    DownloadManager m = new DownloadManager();

    m.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    m.rootDir = dir;

    // Downloads are loaded before the manager is published, so getInstance never returns a
    // half-built manager.
    m.loadDownloads();
    instance = m;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Initializes the manager for given storage volume
   */
  public static void initFor(Context context, StorageManager.StorageVolume volume) {
    // Only writable volumes get a real manager, rooted in the volume's downloads folder.
    if (volume != null && volume.isWritable()) init(context, App.get().getStorageProvider().getDownloadsIn(volume.getDirectory()));
    else {
      if (instance != null) {
        instance = null;
        System.gc();
      }

      // The placeholder manager gets no root folder and no download list.
      DownloadManager m = new ZipDownloadManager();

      m.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      instance = m;
    }
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns true if no download is active
   */
  public static boolean isIdle() {
    // With no manager at all, nothing can be downloading.
    if (instance == null) return true;

    synchronized (instance) {
      return instance.activeDownload == null;
    }
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns is external storage mounted or not
   */
  static boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns true if could not initialize the downloads list else returns false
   */
  private synchronized boolean loadDownloads() {
    // Returns true only when listing fails; a loaded list with an existing root is reused.
    if (downloads != null && rootDir.exists()) return false;

    downloads = new LinkedList<>();
    if (!rootDir.exists()) rootDir.mkdirs();
    try {
      File[] dirs = rootDir.listFiles();
      for (int j = 0; j < dirs.length; j++) {
        File dir = dirs[j];
        // Folders whose names start with this prefix are never treated as downloads.
        if (dir.getName().startsWith("avHtmlTemplate"))
          continue;

        if (dir.isDirectory()) {
          try {
            ZipDownload dl = new ZipDownload(this, dir);
            // Only downloads with status 2 are queued again.
            if (dl.getStatus() == 2) downloads.add(dl);
          } catch (Exception e) {
            // Download info could not be read: remove the directory
            FileUtils.deleteDir(dir);
          }
        }
      }

      // Oldest date first, so the oldest saved download resumes first.
      Collections.sort(downloads, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          return (((ZipDownload) o1).getDate() - ((ZipDownload) o2).getDate() < 0L) ? -1 : ((ZipDownload) o1).getDate() - ((ZipDownload) o2).getDate() > 0L ? 1 : 0;
        }
      });
      // Only the head of the queue is started; the rest wait for removeTask.
      if (downloads.size() > 0) downloads.getFirst().getTask(true).startDownload();
      return false;
    } catch (Exception e) {
      // A null list makes the next call retry loading.
      downloads = null;
      return true;
    }
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns ziped download with given name
   */
  private synchronized ZipDownload findDownload(String name) {
    for(ZipDownload dl : downloads) {
      if (dl.getName().equals(name)) return dl;
    }

    return null;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Removal given DownloadsTask :: Loads a next one and starts download
   */
  synchronized void removeTask(DownloadTask ts) {
    downloads.remove(((ZipDownloadTask) ts).getZipDir());
    if (activeDownload == ((ZipDownloadTask) ts).getZipDir()) activeDownload = null;
    boolean started = false;
    // Downloads that fail to start are dropped until one starts or the queue is empty.
    while (downloads.size() > 0 && !started) {
      started = downloads.getFirst().getTask(true).startDownload();
      if (!started) downloads.pollFirst();
    }
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Returns list of queued downloads
   */
  public synchronized List<Download> getDownloads() {
    // Returns a copy, so callers cannot change the queue.
    List<Download> list = new ArrayList<>();
    for (int j = 0; j < downloads.size(); j++) {
      list.add(downloads.get(j));
    }
    return list;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Create ZipDownload object from given properties
   */
  public ZipDownload obtainDownload(String fname, String entryName, String version, long size) {
    // Null means the download list could not be loaded.
    if (loadDownloads()) return null;
    // The active or queued object with the same name is reused, so each folder maps to one object.
    ZipDownload download = (activeDownload != null && activeDownload.getName().equals(fname)) ? activeDownload : findDownload(fname);
    if (download != null) return download;

    File dir = new File(rootDir, fname);
    if (dir.exists()) {
      try {
        return new ZipDownload(this, dir, entryName, version, size);
      } catch (IllegalStateException ise) {
        // Leaves the folder in place and returns null.
        return null;
      } catch (Exception e) {
        // An unreadable folder is deleted and a fresh download is created below.
        FileUtils.deleteDir(dir);
      }
    }

    // create new
    try {
      return new ZipDownload(this, rootDir, fname, entryName, version, size);
    } catch (Exception ex) {
      return null;
    }
  }

  public ZipDownload obtainDownloadFromList(String fname, String[] names, String version, long size) {
    if (loadDownloads()) return null;
    ZipDownload download = activeDownload != null && activeDownload.getName().equals(fname) ? activeDownload : findDownload(fname);
    if (download != null) return download;

    File dir = new File(rootDir, fname);
    if (dir.exists()) {
      try {
        return new ZipDownload(this, dir, names, version, size);
      } catch (IllegalStateException ise) {
        return null;
      } catch (Exception e) {
        FileUtils.deleteDir(dir);
      }
    }

    // Create new
    try {
      return new ZipDownload(this, rootDir, fname, names, version, size);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * isNetworkAvailable
   *
   * @return true if there is connectivity
   **/
  boolean isNetworkAvailable() {
    NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

    // Requires an active network that is both available and connected.
    return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
  }

  /**
   * Adds the download to the queue (if not queued yet) and returns its position
   */
  synchronized int enqueue(ZipDownload download) {
    // A head that is neither status 1 nor 3 is dropped, and the next one is started.
    if (downloads.size() > 0 && downloads.getFirst().getStatus() != 1 && downloads.getFirst().getStatus() != 3) {
      downloads.removeFirst();
      if (!downloads.isEmpty()) downloads.getFirst().getTask(true).startDownload();
    }

    // Example: with two queued, a new download gets position 2; a queued one keeps its index.
    int pos = downloads.size();
    if (pos > 0 && downloads.contains(download)) {
      pos = downloads.indexOf(download);
    } else {
      downloads.add(download);
    }

    return pos;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Sets given ZipDownload as active - stopping of the previous
   */
  public synchronized void setActiveDownload(ZipDownload st) {
    // getTask may create a new task just to stop it.
    if (activeDownload != null) activeDownload.getTask(false).stop();
    activeDownload = st;
  }

  /**
   * DownloadManager - Methods
   *
   * # Notice: Stops all - active and in list waiting
   */
  public synchronized void stopAll() {
    try {
      // A failure here must not stop the queue from being drained below.
      if (activeDownload != null) activeDownload.getCurrentTaskOrNull().stop();
    } catch (Throwable thr) {
      // ignored, continue with the queue
    }

    // Drains the whole queue; a failure on one download does not stop the rest.
    while (!downloads.isEmpty()) {
      try {
        ZipDownload dl = downloads.pollFirst();
        if (dl.getCurrentTaskOrNull() != null) dl.getCurrentTaskOrNull().stop();
      } catch (Throwable thr) {
        // ignored, continue with the next download
      }
    }
  }
}
