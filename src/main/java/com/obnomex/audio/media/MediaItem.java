package com.obnomex.audio.media;

import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMediaId is what the session metadata carries. A null or empty getImageUrl skips artwork, and
 * an empty getTitle falls back to the ressort.
 */
public interface MediaItem {
    /**
     * The first queued item's content id selects the saved playlist.
     */
    int getContentId();

    int getItemId();

    CharSequence getParentName();

    Uri getMediaUri();

    /**
     * Returns the duration of the mediaData in seconds.
     */
    long getDuration();

    long getPlaybackPosition();

    boolean isFree();

    /**
     * Returns the ressort of the item
     *
     * @return ressort of the mediaData
     * null if not available
     */
    CharSequence getRessort();

    /**
     * Returns the subtitle of the mediaData.
     *
     * @return subtitle of the mediaData.
     * null if not available
     */
    CharSequence getSubtitle();

    /**
     * Returns the image URL of the mediaData.
     *
     * @return image URL of the mediaData.
     */
    String getImageUrl();

    /**
     * Returns the title of the mediaData.
     *
     * @return title of the mediaData
     */
    CharSequence getTitle();

    /**
     * Returns the description of the mediaData.
     *
     * @return description of the mediaData
     */
    CharSequence getDescription();

    /**
     * Returns the date of the mediaData.
     *
     * @return date of the mediaData
     */
    Date getDate();

    /**
     * Returns the album art uri for the mediaData item.
     *
     * @return Media album art uri or null if not available.
     */
    Uri getArtworkUri();

    /**
     * Returns the media id for the mediaData.
     *
     * @return media id for the mediaData.
     */
    String getMediaId();

    /**
     * Returns the guid for the mediaData.
     *
     * @return guid for the mediaData.
     */
    String getGuid();

    JSONObject toJson() throws JSONException;

    boolean isDownloaded();

    Object getParent();
}
