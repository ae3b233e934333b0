package com.obnomex.audio.content.playlist;

/**
 * Marker type for playlist storage; it declares no methods.
 */
public interface PlaylistStore {
}
