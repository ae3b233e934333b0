/*
 * Tracks one file kept in the cloud folder: its name, modification time, JSON metadata and three
 * flags (in sync, downloaded, deleted). Instances round-trip through toJSONObject and fromJSON.
 * Downloading has two paths: downloadAsync and forceDownloadAsync enqueue an HTTP request and
 * finish in uiEvent when the completion event for that same request arrives, while run downloads
 * on the calling thread. On success both paths mark the file downloaded, ask the CloudManager to
 * save its file list and post evCloudManagerFileReady; failures go out through
 * CloudError.fileDownloadError. Changing metadata through setMeta clears the sync flag.
 */
package app.cloud;

import android.util.Log;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.util.AppDateFormat;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements EventListener
{
    public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_DOWNLOADED = "isDownloaded";
    public static final String IS_SYNC = "isSync";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String METADATA = "metadata";
    public static final String NAME = "name";
    private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";
    private static final String TAG = "P4PLib2";
    protected CloudManager mCM;
    /**
     * Holds the request currently in flight; uiEvent matches completion events against it by
     * identity.
     */
    protected P4pHttp.Request mDownloadRequest = null;
    protected boolean mDeleted;
    protected boolean mDownloaded;
    protected Date mLastModified;
    protected JSONObject mMetaData;
    protected String mName;
    protected boolean mSync;

    public CloudFile(CloudManager cm, String name, Date lastModified, JSONObject metaData, boolean sync)
    {
        this.mCM = cm;
        this.mName = name;
        this.mLastModified = lastModified;
        this.mMetaData = metaData;
        this.mDownloaded = false;
        this.mSync = sync;
    }

    /**
     * Returns null for null input and for any failure, such as a missing key or an unparsable
     * date, so callers must check the result. A stored isDeleted of true is replayed through
     * delete(), which also removes any local copy of the file.
     */
    public static CloudFile fromJSON(JSONObject jo)
    {
        if (jo == null)
        {
            return null;
        }
        try
        {
            SimpleDateFormat df = new AppDateFormat("yyyy-MM-dd " +
                    "hh:mm:ss");
            CloudFile cf = new CloudFile(CloudManager.getInstance(), jo.getString("name"), df.parse(jo.getString("lastModified")), jo.getJSONObject("metadata"), jo.getBoolean("isSync"));
            cf.setDownloaded(jo.getBoolean("isDownloaded"));
            if (jo.getBoolean("isDeleted"))
            {
                cf.delete();
            }
            return cf;
        } catch (Throwable ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public void clearMeta(String key)
    {
        this.mMetaData.remove(key);
    }

    /**
     * A missing local file counts as a successful delete. If File.delete fails, the file stays
     * marked not deleted and its downloaded flag is kept; only a real deletion clears it.
     */
    public boolean delete()
    {
        boolean newValue;
        if (getFile().exists())
        {
            newValue = getFile().delete();
        } else
        {
            newValue = true;
        }
        this.mDeleted = newValue;
        if (this.mDeleted)
        {
            this.mDownloaded = false;
        }
        return this.mDeleted;
    }

    public synchronized void downloadAsync()
    {
        // Skips when the file is already downloaded or a request is pending, so repeated calls
        // start at most one download.
        if (isDownloaded() || this.mDownloadRequest != null)
            return;
        // Registers for the completion event first so the listener is in place before the request
        // can finish.
        EventPoster.register("P4PHttp_asyncReqDone", this);
        P4pHttp.RequestBuilder builder = App.get().getP4pHttp().getAppRequest(getFileUrl());
        builder.setProcessor(new P4pHttp.FileDownloadProcessor(getFile()));
        this.mDownloadRequest = builder.build();
        this.mDownloadRequest.enqueue();
    }

    /**
     * Starts a new download even if one is pending; replacing mDownloadRequest means a completion
     * event for the earlier request no longer matches in uiEvent.
     */
    public synchronized void forceDownloadAsync()
    {
        this.mDownloaded = false;
        EventPoster.register("P4PHttp_asyncReqDone", this);
        P4pHttp.RequestBuilder builder = App.get().getP4pHttp().getAppRequest(getFileUrl());
        builder.setProcessor(new P4pHttp.FileDownloadProcessor(getFile()));
        this.mDownloadRequest = builder.build();
        this.mDownloadRequest.enqueue();
    }

    /**
     * Resolves the name against the cloud root and rejects any path that canonicalises outside it.
     * Example: with root /data/cloud the prefix is /data/cloud/; a name of ../x resolves to
     * /data/x and throws, and an empty name resolves to the root itself, which lacks the trailing
     * separator and also throws.
     */
    public File getFile()
    {
        CloudManager cloudManager = this.mCM;
        String name = this.mName;
        File file = new File(cloudManager.rootDir, name);
        String basePath;
        String filePath;
        try
        {
            basePath = new File(cloudManager.rootDir, ".").getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e)
        {
            throw new IllegalArgumentException("Cloud file name cannot be resolved: " + name, e);
        }
        // The trailing separator keeps a sibling folder such as /data/cloud2 from passing the
        // prefix check.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.startsWith(basePrefix))
        {
            throw new IllegalArgumentException("Cloud file name must point inside the cloud folder: " + name);
        }
        return file;
    }

    public String getFileUrl()
    {
        CloudManager cloudManager = this.mCM;
        String name = this.mName;
        return new StringBuilder().append(cloudManager.fileBaseUrl).append(name).toString();
    }

    public Date getLastModified()
    {
        return this.mLastModified;
    }

    public String getMeta(String key, String defValue)
    {
        return this.mMetaData.optString(key, defValue);
    }

    public JSONObject getMetadataObj()
    {
        return this.mMetaData;
    }

    public String getName()
    {
        return this.mName;
    }

    public boolean isDeleted()
    {
        return this.mDeleted;
    }

    public boolean isDownloaded()
    {
        return this.mDownloaded;
    }

    public boolean isSync()
    {
        return this.mSync;
    }

    public boolean needsSync()
    {
        return !this.mSync;
    }

    /**
     * Blocking download on the calling thread; any exception, including a false result from the
     * download helper, is reported as a file-download error rather than thrown.
     */
    public synchronized void run()
    {
        try
        {
            Log.e("CloudFile.run()", "downloading: " + getFile().getName());
            if (!FileUtils.downloadToFile(getFileUrl(), getFile(), true))
                throw new Exception("File not downloaded");
            setDownloaded(true);
            this.mCM.saveFiles();
            EventPoster.post("evCloudManagerFileReady", this);
        } catch (Throwable th)
        {
            Log.e("CloudFile.run()", "error", th);
            CloudError.fileDownloadError(this.mCM, this, th);
        }
    }

    public synchronized void setDownloaded(boolean download)
    {
        this.mDownloaded = download;
    }

    public void setLastModified(Date lastModified)
    {
        this.mLastModified = lastModified;
    }

    /**
     * The key is validated first, so a bad key throws before anything is stored; only a successful
     * put marks the file as needing sync.
     */
    public void setMeta(String key, String value)
    {
        verifyMetaName(key);
        try
        {
            this.mMetaData.put(key, value);
            setSync(false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setSync(boolean sync)
    {
        this.mSync = sync;
    }

    /**
     * On any failure returns an empty object rather than null.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jo;
        try
        {
            jo = new JSONObject();
            jo.put("name", this.mName);
            jo.put("lastModified", new AppDateFormat("yyyy-MM-dd " +
                    "hh:mm:ss").format(this.mLastModified));
            jo.put("metadata", this.mMetaData);
            jo.put("isSync", this.mSync);
            jo.put("isDeleted", this.mDeleted);
            jo.put("isDownloaded", this.mDownloaded);
            return jo;
        } catch (Throwable ex)
        {
            ex.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    public boolean uiEvent(String event, Object param)
    {
        // Only the completion of this object's own current request is handled; every other event
        // returns true untouched.
        if (param == this.mDownloadRequest && event.equals("P4PHttp_asyncReqDone"))
        {
            if (this.mDownloadRequest.getLastResponse().isSuccessful())
            {
                try
                {
                    setDownloaded(true);
                    this.mCM.saveFiles();
                    EventPoster.post("evCloudManagerFileReady", this);
                } catch (Throwable th)
                {
                    CloudError.fileDownloadError(this.mCM, this, th);
                }
            } else
            {
                // On failure the pending request is dropped so a later downloadAsync can retry; on
                // success it stays set and downloadAsync returns early because the file is marked
                // downloaded.
                CloudError.fileDownloadError(this.mCM, this, this.mDownloadRequest.getLastResponse().getError());
                this.mDownloadRequest = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Accepts keys whose first character is not lower case and whose remaining characters are not
     * upper case: Title and 1abc pass, title and TiTle throw. An empty key fails at charAt(0) with
     * StringIndexOutOfBoundsException.
     */
    public String verifyMetaName(String name)
    {
        if (Character.isLowerCase(name.charAt(0)))
        {
            throw new IllegalArgumentException("Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case");
        }
        for (int i = 1; i < name.length(); i++)
        {
            if (Character.isUpperCase(name.charAt(i)))
            {
                throw new IllegalArgumentException("Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case");
            }
        }
        return name;
    }
}
