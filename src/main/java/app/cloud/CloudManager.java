/*
 * Keeps a process-wide manager of key/value pairs and file records. They are stored locally in two
 * encrypted files under rootDir and reconciled with a server by tasks that run on the manager's
 * own single-threaded executor. refresh asks the current factory for a manager, then reuses or
 * replaces the singleton and shuts down the replaced manager's executor. startInit queues an
 * InitTask that loads both stores from disk. sync and syncNow queue a SyncTask, which snapshots
 * the maps, talks to the server, then calls applySyncResult to merge its lists back, save both
 * files and post events. Because one thread runs the queued tasks in order, init, merge and sync
 * work for one manager run one after another.
 */
package app.cloud;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HashUtils;
import com.obnomex.util.HttpUtils;

public class CloudManager {
	private static CloudManager instance;
	private static CloudManagerFactory factory = new CloudManagerFactory();

	/**
	 * Keyed by value key and by file name, and guarded by this manager's monitor, which SyncTask
	 * also locks when it copies them.
	 */
	protected HashMap<String, CloudKeyValue> values;
	protected HashMap<String, CloudFile> files;
	private InitTask initTask;
	/**
	 * valuesFile and filesFile are written by saveValues and saveFiles and read back by loadValues
	 * and loadFiles, all using key for the encrypted streams.
	 */
	protected final File rootDir, valuesFile, filesFile;
	protected final String key, cacheSalt, baseUrl, appId, ssoId, appQuery, kvUrl,
			addUrl, deleteUrl, mergeUrl, fileBaseUrl, indexUrl;
	/**
	 * Volatile because InitTask sets it on the executor thread while isReady and startInit read it
	 * from callers' threads.
	 */
	private volatile boolean initialized;
	private ExecutorService executor;


	/** Creates a manager without any server endpoints. */
	protected CloudManager(File rootDir, String key) {
		files = new HashMap<>();
		values = new HashMap<>();
		initialized = false;
		this.rootDir = rootDir;
		this.valuesFile = new File(rootDir, "kv");
		this.filesFile = new File(rootDir, "fi");
		this.key = key;
		this.cacheSalt = "";
		this.baseUrl = "";
		this.appId = "";
		this.ssoId = "";
		this.appQuery = "";
		this.kvUrl = "";
		this.addUrl = "";
		this.deleteUrl = "";
		this.mergeUrl = "";
		this.fileBaseUrl = "";
		this.indexUrl = "";
		executor = Executors.newSingleThreadExecutor();
	}

	public static CloudManager getInstance() {
		return instance;
	}

	/**
	 * The factory may hand back the same manager, a new one, or null on failure. Only a different
	 * old manager has its executor shut down, which lets its queued tasks finish but rejects new
	 * ones.
	 */
	public static void refresh(){
		CloudManager old = instance;
		instance = factory.createManager(old);
		if (old != null && old != instance) {
			old.executor.shutdown();
		}
	}

	public static boolean isReady(){
		return instance!=null && instance.initialized;
	}

	public static void setFactory(CloudManagerFactory factory) {
		CloudManager.factory = factory;
	}

	/**
	 * Runs on the executor thread at the end of SyncTask.run. Each group of lists is applied only
	 * when the flag for that step shows it succeeded, so a failed request leaves that part of the
	 * maps unchanged.
	 */
	synchronized void applySyncResult(SyncTask task) {
		switch (task.mode) {
			// Init replaces each map wholesale with server content and starts a background
			// download for every file.
			case SyncTask.MODE_INIT:
				if (task.valuesFetched) {
					values.clear();
					for (CloudKeyValue val : task.serverValues) {
						values.put(val.key, val);
					}
				}
				if (task.filesLoaded) {
					files.clear();
					for (CloudFile file : task.newFiles) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
				}

				break;
			case SyncTask.MODE_NORMAL:
				// Server values overwrite local ones by key. Local keys missing from the server
				// reply are then dropped, which is how deleted values finally leave the map.
				if (task.valuesLoaded && task.valuesFetched) {
					for (CloudKeyValue val : task.serverValues) {
						values.put(val.key, val);
					}
					for (CloudKeyValue val : task.removedValues) {
						values.remove(val.key);
					}
				}
				// Pending files are the records the index step built for local files that still
				// needed upload; putting them replaces the local records by name.
				if (task.filesUploaded) {
					for (CloudFile file : task.pendingFiles) {
						files.put(file.getName(), file);
					}
				}
				if (task.filesUploaded) {
					// remove all files we know are synced with server
					for (CloudFile file : task.deletedFiles) {
						if (file.isSync()) {
							files.remove(file.getName());
						}
					}
				}
				// removedFiles are local entries absent from the server index; new and newer files
				// replace any local record and are downloaded again.
				if (task.filesLoaded) {
					for (CloudFile file : task.removedFiles) {
						files.remove(file.getName());
					}
					for (CloudFile file : task.newFiles) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
					for (CloudFile file : task.newerFiles) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
				}
				break;
		}
		// Saved after every result, whichever flags are set, so the files on disk follow the maps.
		saveAll();
		if(task.state == SyncTask.STATE_OK
				|| task.state == SyncTask.STATE_ERROR){
			EventPoster.post("evCloudManagerSync", task);
		}
	}

	public synchronized CloudFile getFile(String name) {
		return files.get(name);
	}

	/**
	 * Returns a snapshot list so callers can iterate without holding the monitor; the elements
	 * themselves are the live records.
	 */
	public synchronized List<CloudFile> getFiles() {
		return new ArrayList<>(files.values());
	}

	public synchronized CloudKeyValue getValue(String key) {
		return values.get(key);
	}

	public synchronized List<CloudKeyValue> getValues() {
		return new ArrayList<>(values.values());
	}

	/**
	 * initTask is cleared when the load ends and initialized stays true afterwards, so calls made
	 * while a load is queued, or after it finished, do nothing.
	 */
	public void startInit() {
		if(!initialized && initTask ==null) {
			initTask = new InitTask();
			executor.execute(initTask);
		}
	}

	/**
	 * Reads the layout saveFiles writes, in the same field order: a version int that is skipped, a
	 * count, then per file the name, modified time, synced, downloaded and deleted flags and
	 * metadata JSON. Throws if the file is missing or unreadable; InitTask handles that.
	 */
	protected synchronized void loadFiles() throws IOException, JSONException {
		InputStream fileStream = FileUtils.openEncryptedInputStream(filesFile, key);
		DataInputStream dis = new DataInputStream(fileStream);
		try {

		dis.readInt(); // format version
		int numFiles = dis.readInt();
		for (int i = 0; i < numFiles; i++) {
			String name = dis.readUTF();
			long t = dis.readLong();
			// Long.MIN_VALUE is the marker saveFiles writes for a null last-modified date.
			Date date = t == Long.MIN_VALUE ? null : new Date(t);
			boolean synced = dis.readBoolean();
			boolean downloaded = dis.readBoolean();
			boolean deleted = dis.readBoolean();
			String metaData = dis.readUTF();
			CloudFile file = new CloudFile(this, name, date, new JSONObject(metaData), synced);
			file.setDownloaded(downloaded);
			if (deleted) {
				file.delete();
			}
			files.put(file.getName(), file);
		}
		} finally {
		fileStream.close();
		dis.close();
		}
	}

	/**
	 * Loads the key/value store from disk. Inits the values HashMap.
	 *
	 * @throws IOException if the store cannot be read
	 */
	protected synchronized void loadValues() throws IOException {
		// Cleared first, so entries read before an exception stay in the map.
		values.clear();
		InputStream fileStream = FileUtils.openEncryptedInputStream(valuesFile, key);
		DataInputStream dis = new DataInputStream(fileStream);
		try {

		dis.readInt(); // format version
		int numValues = dis.readInt();
		for (int i = 0; i < numValues; i++) {
			// This local key shadows the key field, which was already used above to open the
			// stream.
			String key = dis.readUTF();
			String value = dis.readUTF();
			CloudKeyValue v = new CloudKeyValue(this, key, value);
			v.synced = dis.readBoolean();
			boolean toDelete = dis.readBoolean();
			if (toDelete) {
				v.markDeleted();
			}
			values.put(key, v);
		}
		} finally {
		fileStream.close();
		dis.close();
		}
	}

	public void mergeToSso(CloudManager previous) {
		if (this.ssoId == null) {
			 return;
		}
		executor.execute(new MergeToSsoTask(previous));
	}

	/**
	 * putFile, putValue and addValue only change the map; nothing reaches disk until saveAll, or
	 * the server until a sync.
	 */
	public synchronized void putFile(CloudFile file){
		files.put(file.getName(), file);
	}

	public synchronized CloudKeyValue putValue(String key, String value) {
		CloudKeyValue v = new CloudKeyValue(this, key, value);
		values.put(key, v);
		return v;
	}

	public synchronized void addValue(CloudKeyValue v) {
		values.put(v.key, v);
	}

	/**
	 * Writes version 1, the count, then each file's fields in the order loadFiles reads them; a
	 * change to either side needs the same change to the other.
	 */
	protected synchronized void saveFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (!rootDir.exists())
			rootDir.mkdirs();
		OutputStream fos = FileUtils.openEncryptedOutputStream(filesFile, key);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
		dos.writeInt(1);
		dos.writeInt(files.size());
		for (CloudFile f : files.values()) {
			dos.writeUTF(f.getName());
			dos.writeLong(f.getLastModified() == null ? Long.MIN_VALUE : f.getLastModified().getTime());
			dos.writeBoolean(f.isSync());
			dos.writeBoolean(f.isDownloaded());
			dos.writeBoolean(f.isDeleted());
			dos.writeUTF(f.getMetadataObj().toString());
		}
		dos.flush();
		} finally {
		// Closing the DataOutputStream also closes the encrypted stream under it.
		dos.close();
		}
	}

	protected synchronized void saveValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (!rootDir.exists())
			rootDir.mkdirs();
		OutputStream fos = FileUtils.openEncryptedOutputStream(valuesFile, key);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
		dos.writeInt(1);
		dos.writeInt(values.size());
		for (CloudKeyValue k : values.values()) {
			dos.writeUTF(k.key);
			dos.writeUTF(k.getValue());
			dos.writeBoolean(k.synced);
			// The deleted flag is stored, so a deleted value survives a restart until a sync drops
			// it.
			dos.writeBoolean(k.deleted);
		}
		dos.flush();
		} finally {
		dos.close();
		}

	}

	/**
	 * Any throwable becomes an evCloudManagerError event with code 6 and a false result. Values
	 * are written before files, so an exception in saveFiles leaves only the values file updated.
	 */
	public synchronized boolean saveAll() {
		try {
			if (!rootDir.exists())
				rootDir.mkdirs();
			saveValues();
			saveFiles();
			return true;
		}catch (Throwable e){
			EventPoster.post("evCloudManagerError",
					new CloudError(this, 6, e.getClass().getName(), e.getMessage(), e, null, null));
				return false;
			}
	}

	public synchronized void sync() {
		SyncTask task = new SyncTask(this, SyncTask.MODE_NORMAL);
		executor.execute(task);
	}

	/**
	 * Unlike sync, queues a save and a sync event ahead of the SyncTask; both run in order on the
	 * same executor thread.
	 */
	public void syncNow() {
		final SyncTask task = new SyncTask(this, SyncTask.MODE_NORMAL);
		// save and notify before the sync task runs
		executor.execute(new Runnable() {
			@Override
			public void run() {
				saveAll();
				EventPoster.post("evCloudManagerSync", task);
			}
		});
		executor.execute(task);
	}

	protected CloudManager(File rootDir,
						   String cacheSalt, String key, String serverUrl, String baseUrl,
						   String appId, String ssoId) {
		files = new HashMap<>();
		values = new HashMap<>();
		initialized = false;
		this.rootDir = rootDir;
		this.valuesFile = new File(rootDir, "kv");
		this.filesFile = new File(rootDir, "fi");
		this.cacheSalt = cacheSalt;
		this.key = key;
		this.baseUrl = baseUrl;
		this.appId = appId;
		this.ssoId = ssoId;
		// With appId "a1" this is "appId=a1"; with ssoId "s9" too it becomes "appId=a1&ssoId=s9".
		appQuery = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
		kvUrl = serverUrl + "kvstore";
		addUrl = serverUrl + "add";
		deleteUrl = serverUrl + "del";
		mergeUrl = serverUrl + "merge";
		// The folder part hashes ssoId when present, else appId, joined with cacheSalt. With
		// baseUrl "b/" this gives "b/<hash>/" and an index at "b/<hash>/index.json".
		fileBaseUrl = baseUrl + HashUtils.hash((ssoId == null ? appId : ssoId) + cacheSalt) + "/";
		indexUrl = fileBaseUrl + "index.json";
		executor = Executors.newSingleThreadExecutor();
	}


	/**
	 * If loading fails, the error is reported and a normal sync is queued behind this task.
	 * initialized is set either way, so isReady turns true even when the maps are empty.
	 */
	private class InitTask implements Runnable {
		@Override
		public void run() {

			try {
				loadValues();
				loadFiles();
			} catch (Throwable e) {
				CloudError.initError(CloudManager.this, e);
				sync();
			}
			initialized = true;
			EventPoster.post("evCloudManagerInitialized", CloudManager.this);
			initTask =null;
		}
	}

	/**
	 * Sends one GET to mergeUrl with appQuery. Any failure is reported through
	 * CloudError.mergeToSsoError, and a successful reply changes no local state.
	 */
	private class MergeToSsoTask implements Runnable {
	MergeToSsoTask(CloudManager previous) {

	}
	@Override
	public void run() {
		try {
			HttpUtils.Response<String> comm = HttpUtils.get(mergeUrl + "?" + appQuery);
			if (!comm.isOk()) {
				CloudError.mergeToSsoError(CloudManager.this,
						"MergeToSsoTask",
						"commStatus NOT Ok",
						comm.getError());
			} else {
				JSONObject o = new JSONObject(comm.getBody());
				// getString throws when errorCode is absent, which ends in the catch below. Only
				// ERROR, in any letter case, counts as a server-side failure.
				String errorCode = o.getString("errorCode");
				String errorMsg = o.optString("error", "No Error Msg");
				if (errorCode.equalsIgnoreCase("ERROR")) {
					CloudError.mergeToSsoError(CloudManager.this,
							"MergeToSsoTask: " + errorCode,
							errorMsg,
							comm.getError());
				}
			}
		} catch (Throwable e) {
			CloudError.mergeToSsoError(CloudManager.this,
					"MergeToSsoTask",
					"run() Error",
					e);
		}
	}
}
}
