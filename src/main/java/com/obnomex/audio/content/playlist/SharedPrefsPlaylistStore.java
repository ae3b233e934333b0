package com.obnomex.audio.content.playlist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This Implemetation Stores the Media Ids in a
 * SharedPreferences file.
 * <p>
 * The Media Ids are stored with its position as
 * a value in the Collection.
 */
public class SharedPrefsPlaylistStore implements PlaylistStore {
    private final Context context;
    private Integer currentPlaylistId;

    public SharedPrefsPlaylistStore(Context context){
        this.context = context;
    }

    /**
     * Each category gets its own preferences file, "playlistStorageSpBased_" plus the id.
     */
    private SharedPreferences getPreferences(int catId){
        return context.getSharedPreferences("playlistStorageSpBased_"+catId, 0);
    }

    public List<String> getPlaylist(int categoryId) {
        List<String> playlist = new ArrayList<>();
        SharedPreferences prefs = getPreferences(categoryId);
        Map<String, ?> entries = prefs.getAll();
        // Pre-fill with placeholders so set() can place each id at its stored position, which
        // savePlaylist writes from 0..size-1; positions of repeated ids leave gaps.
        int size = 0;
        for (Object value : entries.values()) {
            if (value instanceof Integer) {
                size = Math.max(size, (Integer) value + 1);
            }
        }
        for (int i = 0; i < size; i++) {
            // Initialize list
            playlist.add(null);
        }
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                playlist.set((Integer) value, entry.getKey());
            }
        }
        playlist.removeAll(Collections.singleton(null));
        // Remembers which category is loaded, so needsReload returns false for it.
        currentPlaylistId = categoryId;
        return playlist;
    }

    public void clearCachedId(){
        currentPlaylistId = null;
    }

    public void savePlaylist(int categoryId, List<String> mediaIds) {
        SharedPreferences prefs = getPreferences(categoryId);
        SharedPreferences.Editor editor = prefs.edit();
        // Cleared first so ids dropped from the list don't keep old positions. A repeated id keeps
        // only its last index.
        editor.clear();
        for (int i = 0; i < mediaIds.size(); i++) {
            editor.putInt(mediaIds.get(i), i);
        }
        editor.apply();
    }

    /**
     * True when nothing is cached or another category was loaded last. The Integer is unboxed, so
     * ids are compared by value.
     */
    public boolean needsReload(int categoryId){
        if(currentPlaylistId==null)
            return true;
        else if (currentPlaylistId!=categoryId)
            return true;
        else
            return false;
    }
}
