/*
 * Keeps a per-item playback progress cache for content sources and runs searches, leaving loading,
 * refreshing and download flags to subclasses. The cache is read lazily from the "prefs" shared
 * preferences, where it is stored as a JSON array. updateProgress changes the cache, broadcasts
 * the change and schedules one save five seconds later through a Handler. saveProgress writes the
 * whole cache back and clears that schedule. startSearch replaces any running search task with a
 * fresh one from the subclass.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.obnomex.audio.content.search.AbstractSearchTask;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventPoster;

import androidx.core.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentManager {


    /**
     * Created on the first updateProgress call, so it posts to the Looper of the thread that made
     * that call.
     */
    private Handler handler = null;
    /**
     * Lets only one delayed save be pending at a time; saveProgress resets it.
     */
    private boolean saveScheduled = false;
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveProgress();
        }
    };

    public Context context = null;
    protected ContentManager(final Context context) {
        this.context = context;
    }


    public abstract boolean refreshContent();
    public abstract boolean isReady();

    // media id -> (progress fraction, duration)
    private Map<String,Pair<Double,Long>> progressCache = null;
    /**
     * Runs only while the cache is null, so the stored JSON is read at most once. A parse error
     * stops the loop at the bad entry and keeps the entries read before it. A missing "duration"
     * becomes 0, e.g. {"id":"a","progress":0.5} loads as (0.5, 0).
     */
    private void loadProgress() {
        if (progressCache == null) {
            progressCache = new HashMap<>();
            String json = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_playback_progress", null);
            if (json != null && json.length() > 0) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        double progress = obj.getDouble("progress");
                        long duration = obj.optLong("duration", 0);
                        progressCache.put(obj.getString("id"), new Pair<>(progress, duration));
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public MediaItem getItem(final String id) {
        return loadItem(id, null);
    }

    /**
     * Returns -1 when the item has no saved entry.
     */
    public long getSavedDuration(final MediaItem item) {
        if (progressCache == null)
            loadProgress();
        if (progressCache != null && progressCache.get(item.getMediaId()) != null) {
            return progressCache.get(item.getMediaId()).second;
        }
        return -1;
    }

    /**
     * Scales the saved fraction by the caller's duration, e.g. 0.25 with 200000 gives 50000.
     * Returns -1 when there is no entry.
     */
    public int getSavedPosition(final MediaItem item, final long duration) {
        if (progressCache == null)
            loadProgress();
        if (progressCache != null && progressCache.get(item.getMediaId()) != null) {
            Double progress = progressCache.get(item.getMediaId()).first;
            if (progress != null)
                return (int) (progress * (float) duration);
        }
        return -1;
    }

    public abstract MediaItem loadItem(final String id, final Integer categoryId);

    /**
     * Synchronized with updateProgress, so the cache is not changed while it is serialized. A
     * direct call also drops any pending delayed save.
     */
    public synchronized void saveProgress() {

        if (progressCache != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            try {
                JSONArray array = new JSONArray();
                for (String id : progressCache.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", id);
                    obj.put("progress", progressCache.get(id).first.doubleValue());
                    obj.put("duration", progressCache.get(id).second.longValue());
                    array.put(obj);
                }
                // apply() writes the preferences asynchronously.
                prefs.edit().putString("prefs_playback_progress", array.toString()).apply();
            } catch (Throwable ignore) {
            }
        }

        if (handler != null)
            handler.removeCallbacks(saveRunnable);
        saveScheduled = false;
    }

    private AbstractSearchTask searchTask = null;

    public abstract Executor getExecutor();
    protected abstract AbstractSearchTask createSearchTask();


    /**
     * Returns false without an executor. The previous task is cancelled with interruption before
     * the new one starts, and the search text is its only parameter.
     */
    public boolean startSearch(final String search, final int categoryId) {
        if (getExecutor() == null)
            return false;

        if (searchTask != null)
            searchTask.cancel(true);
        searchTask = createSearchTask();
        searchTask.setCategoryId(categoryId);
        searchTask.executeOnExecutor(getExecutor(), new String[] { search });
        return true;
    }

    /**
     * Null items are ignored. The float progress is widened to double before it is cached.
     */
    public synchronized void updateProgress(final MediaItem item, final float progress, final long duration) {
        if (item == null)
            return;

        if (progressCache == null)
            loadProgress();

        progressCache.put(item.getMediaId(), new Pair<>((double) progress, duration));

        EventPoster.sendBroadcastEvent("ContentPlaybackProgressChanged", item.getMediaId());


        // The first update starts a 5000 ms timer. Later updates inside that window only change
        // the cache, and they are all saved together.
        if (!saveScheduled) {
            if (handler == null)
                handler = new Handler();
            handler.postDelayed(saveRunnable, 5000);
            saveScheduled = true;
        }
    }

    public abstract void setItemDownloaded(final MediaItem item,final boolean downloaded, boolean refresh);

    protected abstract void onItemRemoved(Object item);
}
