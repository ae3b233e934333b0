package com.obnomex.audio.content.playlist;

import java.util.List;

/**
 * Playlist storage: the media ids of a category's playlist, in their order.
 */
public interface PlaylistStore {
    List<String> getPlaylist(int categoryId);

    void savePlaylist(int categoryId, List<String> mediaIds);

    boolean needsReload(int categoryId);

    void clearCachedId();
}
