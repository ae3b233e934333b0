/*
 * Runs one reconciliation pass between a CloudManager and its server on the manager's executor.
 * run copies the manager's maps. In init mode it downloads all values and the file index. In
 * normal mode it posts unsynced values, sends pending deletes, uploads changed files and re-reads
 * the index. Each step records its outcome in flags and result lists rather than in the manager,
 * and applySyncResult merges them back at the end. Errors gathered along the way set the final
 * state and are reported together.
 */
package app.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obnomex.events.EventPoster;
import com.obnomex.util.AppDateFormat;
import com.obnomex.util.HttpUtils;

public class SyncTask implements Runnable {
	/**
	 * Working copies of the manager's maps. Entries found on the server are removed, so whatever
	 * is left afterwards is what the server lacks.
	 */
	protected HashMap<String, CloudFile> localFiles;
	protected HashMap<String, CloudKeyValue> localValues;


	//mode
	public static final int MODE_INIT = 0, MODE_NORMAL = 2;

	//states
	public static final int STATE_OK = 2, STATE_WAITING =0, STATE_ERROR = 3;


	protected int state = STATE_WAITING;

	protected CloudManager manager;

	protected List<CloudFile> existingFiles = new ArrayList<>();
	protected List<CloudFile> deletedFiles = new ArrayList<>();

	protected List<CloudFile> pendingFiles = new ArrayList<>();
	protected List<CloudFile> removedFiles = new ArrayList<>();
	protected List<CloudFile> newFiles = new ArrayList<>();
	protected List<CloudFile> newerFiles = new ArrayList<>();

	protected List<CloudKeyValue> existingValues = new ArrayList<>();
	protected List<CloudKeyValue> unsyncedValues = new ArrayList<>();
	protected List<CloudKeyValue> changedValues = new ArrayList<>();
	protected List<CloudKeyValue> removedValues = new ArrayList<>();
	protected List<CloudKeyValue> newValues = new ArrayList<>();
	protected List<CloudKeyValue> serverValues = new ArrayList<>();

	protected int mode;

	/**
	 * Each flag marks a step that finished without a transport or parse error; applySyncResult
	 * uses them to decide which lists to apply.
	 */
	protected boolean valuesFetched = false;
	protected boolean valuesLoaded = false;
	protected boolean filesLoaded = false;
	protected boolean filesUploaded = false;
	protected boolean deletedAny = false;

	private List<CloudError> errors = new ArrayList<>();

	public SyncTask(CloudManager manager, int mode) {
		this.manager = manager;
		this.mode = mode;
	}

	/**
	 * Sorts index entries against localFiles. For example, with local a and b and an index listing
	 * a newer copy of a plus c, the result is newerFiles [a], newFiles [c] and removedFiles [b].
	 */
	private void fetchFileIndex() {
		try {
			HttpUtils.Response<String> comm = HttpUtils.get(manager.indexUrl);
			if (!comm.isOk()) {
				errors.add(new CloudError(manager, 4, "downloadFileIndexError", "commError", comm.getError(),
						this, null));
			} else {
				JSONArray fo = new JSONArray(comm.getBody());
				SimpleDateFormat sdf = new AppDateFormat("yyyy-MM-dd hh:mm:ss");
				for (int i = 0; i < fo.length(); i++) {
					JSONObject o = fo.getJSONObject(i);
					Date lmServer = o.has("lastModified") ?
							sdf.parse(o.getString("lastModified"))
							: new Date();
					String name = o.getString("name");
					JSONObject metadata = o.optJSONObject("metadata");
					if(metadata == null){
						metadata = new JSONObject();
					}
					// check if already Exists locally
					CloudFile existingLocal = localFiles.get(name);
					if (existingLocal == null) {
						CloudFile file = new CloudFile(manager, name, lmServer, metadata, true);

						newFiles.add(file);
					} else if (lmServer.after(existingLocal.getLastModified())) {
						// check if newer than local file
						CloudFile file = new CloudFile(manager, name, lmServer, metadata, true);
						newerFiles.add(file);
						localFiles.remove(name);
					} else {
						// An equal or older server copy keeps the local file. A server-built
						// record is queued in pendingFiles only if the local one still needs sync
						// and is not deleted.
						if (existingLocal.needsSync() && !existingLocal.isDeleted()) {
							CloudFile file = new CloudFile(manager, name, lmServer, metadata, true);
							pendingFiles.add(file);
						}
						localFiles.remove(name);
					}
				}
				// still files in the local hashmap, which are not on server
				removedFiles.addAll(localFiles.values());
				filesLoaded = true;
			}
		} catch (Throwable e) {
			errors.add(new CloudError(manager, 4, "downloadFileIndexError", e.getClass().getCanonicalName(), e,
					this, null));
		}
	}

	public boolean isFilesLoaded() {
		return filesLoaded;
	}

	public int getState() {
		return state;
	}

	public boolean isValuesLoaded() {
		return valuesFetched;
	}


	@Override
	public void run() {
		EventPoster.post("evCloudManagerSyncStarted", this);

		// getFiles and getValues return copies taken under the manager's lock, so this pass works
		// on a snapshot while other threads keep changing the maps.
		existingFiles = manager.getFiles();
		existingValues = manager.getValues();
		synchronized (manager) {
			localValues = new HashMap<>(manager.values);
		}
		synchronized (manager) {
			localFiles = new HashMap<>(manager.files);
		}

		switch (mode) {
			case MODE_INIT:
				//load from server
				existingValues.clear();
				// Init ignores local state and takes everything from the server.
				localValues.clear();
				existingFiles.clear();
				localFiles.clear();

				try {
					String url = manager.kvUrl + "?" + manager.appQuery;
					long s = System.currentTimeMillis();
					HttpUtils.Response<String> comm = HttpUtils.fetch(url);
					if (!comm.isOk()) {
						errors.add(new CloudError(manager, 4, "downloadValuesError", "commError", comm.getError(),
								this, null));
					} else {
						JSONArray kv = new JSONArray(comm.getBody());
						for (int i = 0; i < kv.length(); i++) {
							JSONObject obj = kv.getJSONObject(i);
							for (Iterator iter = obj.keys(); iter.hasNext(); ) {
								String key = (String) iter.next();
								String value = obj.getString(key);
								CloudKeyValue val = new CloudKeyValue(manager, key, value, true);

								serverValues.add(val);

							}
						}
						valuesFetched = true;
					}
				} catch (Throwable e) {
					errors.add(new CloudError(manager, 4, "downloadValuesError", e.getClass().getCanonicalName(), e,
							this, null));
				}
				fetchFileIndex();

				break;
			case MODE_NORMAL:
				for (CloudKeyValue val : existingValues) {
					if (!val.synced) {
						unsyncedValues.add(val);
					}
				}
				try {
					// post/get values

					String url = manager.kvUrl;
					HashMap<String, String> params = new HashMap<>();
					params.put("appId", manager.appId);
					if(manager.ssoId != null){
						params.put("ssoId", manager.ssoId);
					}
					if (unsyncedValues.isEmpty() == false) {
						JSONArray dataArray = new JSONArray();

						for (CloudKeyValue val : unsyncedValues) {
							JSONObject obj = new JSONObject();
							// A deleted value is sent as an empty string; deleting key k posts
							// [{"k":""}].
							obj.put(val.key, val.deleted ? "" : val.getValue());
							dataArray.put(obj);
						}
						params.put("data", dataArray.toString());
					}
					long s = System.currentTimeMillis();
					// Posted even with no data, because the reply is read as the server's full
					// value list.
					HttpUtils.Response<String> comm = HttpUtils.post(url, params);
					if (!comm.isOk()) {
						errors.add(new CloudError(manager, 4, "downloadValuesError", "commError", comm.getError(),
								this, null));
					} else {
						JSONArray kv = new JSONArray(comm.getBody());
						for (int i = 0; i < kv.length(); i++) {
							JSONObject obj = kv.getJSONObject(i);
							for (Iterator iter = obj.keys(); iter.hasNext(); ) {
								String key = (String) iter.next();
								String value = obj.getString(key);
								CloudKeyValue val = new CloudKeyValue(manager, key, value);
								val.synced = true;
								serverValues.add(val);

								CloudKeyValue existingLocal = localValues.get(key);
								if (existingLocal == null) {
									newValues.add(val);
								} else {
									if (val.getValue().equals(existingLocal.getValue()) == false) {
										changedValues.add(val);
									}
									localValues.remove(key);
								}

							}
						}
						// still values in the local HashMap, which are not on server
						removedValues.addAll(localValues.values());

						// Both flags are set only here, after a successful reply.
						valuesFetched = true;
						valuesLoaded = true;
					}
				} catch (Throwable e) {
					errors.add(new CloudError(manager, 4, "sendValuesError", e.getClass().getCanonicalName(), e,
							this, null));
				}

				//delete files
				String deleteUrl = manager.deleteUrl + "?" + manager.appQuery + "&package=";

				Iterator<CloudFile> iter = existingFiles.iterator();
				while (iter.hasNext()) {
					CloudFile f = iter.next();
					// Deleted files leave existingFiles so the upload loop skips them, and
					// localFiles so the index step does not count them as removed.
					if (f.isDeleted()) {
						iter.remove();
						localFiles.remove(f.getName());
						deletedFiles.add(f);

						try {
							HttpUtils.Response<String> comm = HttpUtils.get(deleteUrl + f.getName());
							if (!comm.isOk()) {
								errors.add(new CloudError(manager, 4, "deleteFilesError", "commError", comm.getError(),
										this, f));
							} else {
								JSONObject o = new JSONObject(comm.getBody());
								// A reply without errorCode counts as OK.
								String errorCode = o.optString("errorCode", "OK");
								if (errorCode.equals("ERROR")) {
									errors.add(new CloudError(manager, 4, "deleteFilesError", o.optString("error", "server returned error")
											, null,
											this, f));
								} else {
									f.setSync(true);
								}
								// Set for any parsed reply, including an ERROR one, so the wait
								// below follows every delete the server answered.
								deletedAny = true;
							}
						} catch (Throwable e) {
							errors.add(new CloudError(manager, 4, "deleteFilesError", e.getClass().getCanonicalName(), e,
									this, f));
						}
					}
				}

				if (deletedAny) {
					// wait before uploading
					try {
						// Pauses five seconds before uploads whenever a delete got a reply.
						Thread.sleep(5000);
					} catch (Throwable e) {
					}
				}

				String uploadUrl = manager.addUrl;
				HashMap<String, String> params = new HashMap<>();
				CloudFile f = null;
				try {
					boolean uploadFailed = false;
					for (Iterator<CloudFile> iter2 = existingFiles.iterator(); iter2.hasNext(); ) {
						f = iter2.next();

						// One params map is reused, so it is cleared for each file.
						params.clear();
						if (f.needsSync() && !f.isDeleted()) {
							params.put("appId", manager.appId);
							if(manager.ssoId != null){
								params.put("ssoId", manager.ssoId);
							}
							params.put("metadata", f.getMetadataObj().toString());
							HttpUtils.Response<String> comm = HttpUtils.postMultipart(uploadUrl, params, "package", f.getFile());
							if (!comm.isOk()) {
								errors.add(new CloudError(manager, 4, "uploadFilesError", "commError", comm.getError(),
										this, f));
								// stop uploading; files are not marked as uploaded
								uploadFailed = true;
								break;
							}
							JSONObject o = new JSONObject(comm.getBody());
							String errorCode = o.optString("errorCode", "OK");
							// An ERROR reply records an error but keeps the loop going, and
							// filesUploaded can still be set.
							if (errorCode.equals("ERROR")) {
								errors.add(new CloudError(manager, 4, "deleteFilesError", o.optString("error", "server returned error")
										, null,
										this, f));
							} else {
								f.setSync(true);
							}
						}
					}
					// filesUploaded gates both the pending-file and the deleted-file handling in
					// applySyncResult.
					if (!uploadFailed) {
						filesUploaded = true;
					}
				} catch (Throwable e) {
					errors.add(new CloudError(manager, 4, "uploadFilesError", e.getClass().getCanonicalName(), e,
							this, f));
				}

				// The index is read after deletes and uploads, so it reflects them.
				fetchFileIndex();

				break;
		}
		// One recorded error makes the whole pass STATE_ERROR. The flags of the steps that
		// succeeded still let applySyncResult merge their results.
		if(errors.isEmpty()){
			state =  STATE_OK;
		}else{
			state = STATE_ERROR;
			CloudError.syncError(manager, this, errors);
		}
		// Called whether or not errors occurred; it takes the manager's lock while merging.
		manager.applySyncResult(this);
	}
}
