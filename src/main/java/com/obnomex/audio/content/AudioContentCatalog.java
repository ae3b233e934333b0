/*
 * Keeps an in-memory catalog of audio items and saves it to an encrypted JSON cache file. The
 * catalog has two parts: item lists keyed by issue (document) id, and an archive list of items
 * marked as downloaded. isReady reads the cache file into the store, and refreshContent writes the
 * whole store back to it. ContentLoadTask fetches each issue's list from a server, fills in
 * missing titles from the issue's PDF sections, stores and saves the result, and broadcasts it.
 * Every method here that touches the store synchronizes on the store object, except the archive
 * null check in setItemDownloaded and updateArchive, which relies on its caller holding the lock.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnomex.audio.content.search.AbstractSearchTask;
import com.obnomex.audio.content.search.LocalAudioSearchTask;
import com.obnomex.audio.content.search.RemoteAudioSearchTask;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequest;

import app.groups.Issue;
import app.template.PdfMedia;
import app.pdf.PdfMediaProvider;
import app.userissues.UserIssuesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AudioContentCatalog extends ContentManager {

	/**
	 * Holds the shared state. archive stays null until the cache supplies one or an item is first
	 * marked downloaded.
	 */
	public static class ContentStore {
		protected Map<Integer, List<AudioContentItem>> itemsByDocId = new HashMap();
		protected List<MediaItem> archive;
		
		public Map<Integer, List<AudioContentItem>> getItemsByDocId() {
			return itemsByDocId;
		}
	}
	
	private ContentStore store;

	private String appPrefix;

	public AudioContentCatalog(Context context, final String appPrefix) {
		super(context);
		this.appPrefix = appPrefix;
		store = new ContentStore();
	}

	@Override
	protected AbstractSearchTask createSearchTask() {
		// The remote search is chosen only when the TmgsManager singleton exists; getExecutor
		// makes the same choice.
		if(TmgsManager.get() != null) {
			return new RemoteAudioSearchTask(this);
		}
		else {
			return new LocalAudioSearchTask(this);
		}
	}

	@Override
	public MediaItem loadItem(String mediaId, Integer contentId) {
		// A null or empty id returns null without taking the lock. Per-issue lists are searched
		// before the archive, and contentId only restricts the per-issue search.
		if(mediaId != null && mediaId.length() != 0) {
			synchronized (store) {
			for(Integer docId : store.itemsByDocId.keySet()) {
				List<AudioContentItem> items = store.itemsByDocId.get(docId);
				for(AudioContentItem item : items) {
					// With a null contentId any issue matches; with contentId 12, only items whose
					// docId is 12 qualify.
					if(item.matchesId(mediaId) && (contentId == null || contentId.equals(item.docId))) {
						return item;
					}
				}
			}

			if(store.archive != null) {
				for(MediaItem item : store.archive) {
					// Archive entries match on their media id ignoring case, or, for
					// AudioContentItem, on the uuid or any article id.
					if(mediaId.equalsIgnoreCase(item.getMediaId())) {
						return item;
					}
					else if(item instanceof  AudioContentItem && ((AudioContentItem) item).matchesId(mediaId)) {
							return item;

					}
				}
			}
			}
		}
		return null;
	}

	@Override
	public Executor getExecutor() {
		if(TmgsManager.get() != null) {
			return TmgsManager.get().getExecutor();
		}
		else {
			return App.getInstance().getScheduledExecutor();
		}
	}

	// Loads the catalog from the encrypted "audio" cache file.
	@Override
	public boolean isReady() {
		synchronized (store) {
			InputStream in = null;
			try {
				// The cache file "audio" sits in the cache folder and is decrypted with the app's
				// cache password.
				File parent = new File(App.getInstance().getStorageProvider().getCacheFolder(), "audio");
				if(parent.exists()) {
					in = FileUtils.openEncryptedInput(parent, App.getInstance().getAppConfig().getCachePassword());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line;
					// Lines are joined without separators; refreshContent writes the JSON as a
					// single line, so nothing is lost.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();

					JSONObject jsonRoot = new JSONObject(builder.toString());
					// The map is cleared only after the root JSON has parsed, so an unreadable
					// file leaves the previous map intact.
					store.itemsByDocId.clear();
					JSONObject obj = jsonRoot.optJSONObject("data");
					if (obj != null) {
						Iterator<String> it = obj.keys();
						while (it.hasNext()) {
							String key = it.next();
							// A non-numeric key throws here; the catch then returns false, leaving
							// the map partly filled.
							int docId = Integer.parseInt(key);
							JSONArray arr2 = obj.optJSONArray(key);
							List<AudioContentItem> list = new ArrayList<AudioContentItem>();
							for (int ind = 0; ind < arr2.length(); ind++) {
								JSONObject jsonItem = arr2.optJSONObject(ind);
								list.add(new AudioContentItem(jsonItem));
							}
							// Empty arrays are dropped, so a doc id key exists only while it has
							// at least one item.
							if (list.size() > 0) {
								store.itemsByDocId.put(docId, list);
							}
						}
					}

					// The archive is replaced only when the key is present; otherwise the
					// in-memory archive is kept.
					JSONArray arr = jsonRoot.optJSONArray("archive");
					if (arr != null) {
						store.archive = new ArrayList();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jsonItem = arr.optJSONObject(i);
							AudioContentItem item = new AudioContentItem(jsonItem);
							store.archive.add(item);
						}
					}
					// True means the file existed and parsed. A missing file or any exception
					// gives false.
					return true;
				}
			}
			catch(Throwable ex) {
			}
			finally {
				try {
					in.close();
				}
				catch(Throwable th) {
				}
			}
			return false;
		}
	}
	
	@Override
	public void setItemDownloaded(MediaItem item, boolean downloaded, boolean notify) {
		if(item != null) {
			if(downloaded) {
				boolean added;
				synchronized (store) {
					if(store.archive == null) {
						store.archive = new ArrayList<>();
					}
					// contains relies on MediaItem equality. A duplicate leaves added false, so
					// nothing is saved or notified.
					added = !store.archive.contains(item) && store.archive.add(item);
				}
				if(added) {
					if(notify) {
						// When notify is set, the store is saved and the item's parent issue is
						// added to the user's issues.
						refreshContent();
						Object parent = item.getParent();
						if(parent instanceof Issue) {
							Issue issue = (Issue) parent;
							UserIssuesManager um = App.getInstance().getUserIssuesManager();
							if(um != null) {
								um.addUserIssues(false, issue);
							}
						}
					}
				}
			}
			else {
				
				if(store.archive != null) {
					synchronized (store) {
						store.archive.remove(item);
					}
					if(notify) {
						refreshContent();
						boolean isIssue = (item.getParent() instanceof Issue);
					}
				}
			}
		}
	}
	
	@Override
	protected void onItemRemoved(Object parent) {
		boolean isIssue = (parent instanceof Issue);
	}
	
	// Writes the catalog to the encrypted "audio" cache file.
	@Override
	public boolean refreshContent() {
		// Rewrites the entire file on every call. Doc ids are written as decimal string keys,
		// which isReady parses back. Empty collections are left out, so a later isReady keeps
		// whatever archive is already in memory.
		synchronized (store) {
			OutputStream out = null;
			try {
				File parent = new File(App.getInstance().getStorageProvider().getCacheFolder(), "audio");
				out = FileUtils.openEncryptedOutput(parent, App.getInstance().getAppConfig().getCachePassword());
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

				JSONObject root = new JSONObject();
				if(store.itemsByDocId != null && store.itemsByDocId.size() > 0) {
					JSONObject data = new JSONObject();
					for(Integer docId: store.itemsByDocId.keySet()) {
						JSONArray arr2 = new JSONArray();
						List<AudioContentItem> items = store.itemsByDocId.get(docId);
						for(AudioContentItem item : items) {
							arr2.put(item.toJson());
						}
						data.put(Integer.toString(docId), arr2);	
					}
					root.put("data", data);
				}
				
				if(store.archive != null && store.archive.size() > 0) {
					JSONArray arr = new JSONArray();
					for(MediaItem item : store.archive) {
						arr.put(item.toJson());
					}
					root.put("archive", arr);
				}
				
				writer.write(root.toString());
				writer.flush();
				writer.close();
				// Returns true once the JSON is flushed and closed; any exception gives false.
				return true;
			}
			catch(Throwable ex) {
			}
			finally {
				try {
					out.close();
				}
				catch(Throwable th) {
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns the list object held in the store, or null when the issue has no items.
	 */
	public List<AudioContentItem> getItemsForDocId(int docId) {
		synchronized (store) {
			return store.itemsByDocId.get(docId);
		}
	}
	
	protected ContentStore getStore() {
		return store;
	}

	/**
	 * Treats each execute argument as an Issue and fetches that issue's audio list over HTTP, one
	 * issue after another, on the background thread.
	 */
	class ContentLoadTask extends AsyncTask {

		private P4PAudioItemContentResolver resolver;

		public ContentLoadTask(P4PAudioItemContentResolver resolver) {
			super();
			this.resolver = resolver;
		}

		@Override
		protected Object doInBackground(Object... objects) {
			if (objects != null) {
				for (Object itemObj : objects) {
					try {
						Issue item = (Issue) itemObj;
						if (item != null) {
							int docId = item.getId();
							// Missing settings end the whole task, not just this issue;
							// onPostExecute still runs.
							if(App.getInstance().getCurrentAppContext() == null || App.getInstance().getCurrentAppContext().getSettings() == null
									|| App.getInstance().getCurrentAppContext().getSettings().getParameters() == null) {
								return null;
							}
							String preferredPointer = "p4pAudio";
							// The server base comes from the "p4pAudio" settings parameter. The
							// path is appended directly, so the base must end with a separator.
							String	audioMediaServer = App.getInstance().getCurrentAppContext().getSettings().getParameters().getString(preferredPointer);
							if(audioMediaServer == null || audioMediaServer.length() == 0) {
								return null;
							}

							String requestUrl = audioMediaServer;
							requestUrl += "download/list_v2/" + App.getInstance().getAppConfig().getApplicationId() + "/" + item.getId();

							List<AudioContentItem> temp = new ArrayList();
							HttpRequest.Response<String> resp = HttpRequest.get(requestUrl);
							if(resp.isSuccessful()) {
								// Without a resolver given to the task, each issue builds its own
								// from its PDF.
								P4PAudioItemContentResolver issueResolver = resolver;
								if(issueResolver == null) {
									PdfMedia pdfDoc = null;
									try {
										if(PdfMediaProvider.getInstance() == null) {
											PdfMediaProvider.init(App.getInstance().getStorageProvider().getDownloadsFolder());
										}
										// If the PDF cannot be obtained, the resolver is built
										// with a null document.
										pdfDoc = PdfMediaProvider.getInstance().getPdfMedia(item);
									}
									catch(Throwable th) {
										pdfDoc = null;
									}
									issueResolver = new P4PAudioItemContentResolver(pdfDoc, item.getId());
								}

								JSONArray arr = new JSONArray(resp.getBody());
								for(int ind = 0; ind < arr.length(); ind++) {
									JSONObject jsonItem = arr.optJSONObject(ind);
									temp.add(new AudioContentItem(jsonItem, item, issueResolver));
								}
								// Items are sorted before they are stored and broadcast.
								issueResolver.sortItems(temp);
								// Under the lock, the code replaces the issue's list, swaps
								// updated entries into the archive, and saves. refreshContent
								// takes the same monitor again, which Java allows because monitors
								// are reentrant.
								synchronized (store) {
									store.itemsByDocId.put(docId, temp);
									updateArchive(temp);
									refreshContent();
								}
								// Hands the list to onProgressUpdate on the UI thread.
								publishProgress(new List[]{temp});
							}
						}
					}
					catch(Throwable ex) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			// Each progress entry is one issue's list. It is serialized to a JSON array and
			// broadcast locally under an action built from appPrefix.
			List<AudioContentItem>[] progressItems = (List<AudioContentItem>[]) progress;
			super.onProgressUpdate(progressItems);
			if(progressItems != null) {
				for (List<AudioContentItem> pTemp : progressItems) {
					try {
						JSONArray progressArr = new JSONArray();
						for (AudioContentItem tempItem : pTemp) {
							progressArr.put(tempItem.toJson());
						}
						Intent intent = new Intent(appPrefix + ".p4paudio.CONTENT_RECEIVED");
						intent.putExtra("p4paudio.content", progressArr.toString());
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					} catch (Throwable th) {
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			EventPoster.sendBroadcastEvent("ContentUpdateStarted", null);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			EventPoster.sendBroadcastEvent("ContentUpdateFinished", null);
			// Runs after every issue has been processed and releases the resolver given to the
			// task.
			P4PMediaBrowserService.unloadContentResolver(resolver);
		}
	}

	/**
	 * Called with the store lock held. Each archive entry found in updateItems by equality is
	 * replaced when the old entry is not an AudioContentItem or its media id differs ignoring
	 * case. One broadcast is sent if any entry was replaced.
	 */
	protected void updateArchive(List<AudioContentItem> updateItems) {
		boolean changed = false;
		if(store.archive != null) {
			for(int ind = 0; ind < store.archive.size(); ind++) {
				MediaItem item = store.archive.get(ind);
				int pos = updateItems.indexOf(item);
				if(pos != -1) {
					AudioContentItem newItem = Objects.requireNonNull(updateItems.get(pos));
					if(!(item instanceof AudioContentItem) || !((AudioContentItem)item).getMediaId().equalsIgnoreCase(newItem.getMediaId())) {
						store.archive.set(ind, newItem);
						changed = true;
					}
				}
			}
			if(changed) {
				EventPoster.sendBroadcastEvent("ev_downloads_changed", null);
			}
		}
	}
}
