package app.download;

import android.os.Environment;

import com.obnomex.p4p.core.App;

import app.groups.Issue;

import java.io.File;

public abstract class StorageProvider {
  // Methods
  public abstract Download createDownload(Issue issue);
  public abstract Download createPreviewDownload(Issue issue);

  /**
   * getCacheFolder -  returns cache folder for app
   *
   * @return File - app cache dir
   */
  public File getCacheFolder() {
    // When storage is emulated, the internal cache is used; otherwise the external cache. Either
    // way the result is a "cache" subfolder.
    File dir = (usesEmulatedStorage()) ? App.get().getCacheDir() : App.get().getExternalCacheDir();
    File f = new File(dir, "cache");
    if (!f.exists()) {
      f.mkdirs();
    }

    return f;
  }

  /**
   * getFilesFolder -  returns files folder for app / usually - non public app folder
   *
   * @return File - app files dir
   */
  public File getFilesFolder() {
    File dir = (usesEmulatedStorage()) ? App.get().getFilesDir() : App.get().getExternalFilesDir(null);
    File f = new File(dir, "app_data");
    if (!f.exists()) {
      f.mkdirs();
    }

    return f;
  }

  /**
   * getDownloadsFolder -  returns download folder for app / usually - in files dir
   *
   * @return File - download dir
   */
  public File getDownloadsFolder() {
    File file = null;
    // The primary volume root wins; the app files dir is only a fallback.
    StorageManager.StorageVolume storage = StorageManager.getInstance().getPrimaryVolume(false);
    if (null != (storage)) file = storage.directory;

    if (null == (file)) {
      file = (usesEmulatedStorage()) ? App.get().getFilesDir() : App.get().getExternalFilesDir(null);
    }

    return getDownloadsIn(file);
  }

  public File getDownloadsIn(File root) {
    // Always nests as root/app_data/downloads, so "/x" gives "/x/app_data/downloads".
    File f = new File(root, "app_data");
    File downloads = new File(f, "downloads");
    if (!downloads.exists()) {
      downloads.mkdirs();
    }

    return downloads;
  }

  public File getSharedFilesFolder() {
    File file = new File(getCacheFolder(), "sharedFiles");
    if (!file.exists()) {
      file.mkdirs();
    }

    return file;
  }


  public boolean usesEmulatedStorage() {
    // The preference forces external storage even on emulated devices.
    if (App.get().getAppPreferences().getBoolean("prefForceExternalStorage", false) == true) return false;
    return Environment.isExternalStorageEmulated();
  }
}
