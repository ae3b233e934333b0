/*
 * Tracks listening time for one media item at a time and reports start and stop events through the
 * two abstract hooks. switchMedia begins an item, pauseTracking and resumeTracking close and open
 * timing intervals whose lengths add up in accumulatedMillis, and stopTracking reports the total
 * and resets all state. Media are compared by id, ignoring case.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;

/**
 * This helper can be used to track playback times for audio content.
 */
public abstract class PlaybackTimeTracker {
    protected MediaItem currentMedia = null;
    /**
     * -1 means no interval is running, either because tracking is paused or because it has not
     * started.
     */
    protected long startTimeMillis = -1;
    protected long accumulatedMillis = 0;
    protected BaseMediaBrowserService service;

    public PlaybackTimeTracker(BaseMediaBrowserService service) {
        this.service = service;
    }

    protected abstract void reportStart(MediaItem currentMedia, long mediaPos, int reason);
    protected abstract void reportStop(MediaItem currentMedia, long mediaPos, int reason);

    /**
     * Returns the item's own duration when positive, otherwise the saved duration in milliseconds
     * divided by 1000 (245000 gives 245); -1 when neither is known or the item is null.
     */
    protected long getDurationSeconds(MediaItem item) {
        if (item == null) {
            return -1;
        }

        if (item.getDuration() > 0L) {
            return item.getDuration();
        } else if (this.service != null && this.service.getContentManager() != null) {
            long msDuration = this.service.getContentManager().getSavedDuration(item);
            if (msDuration > 0)
                return msDuration / 1000;
        }

        return -1;
    }

    protected String getDescription(MediaItem item) {
        if (item != null && item.getRessort() != null) {
            return item.getRessort().toString();
        } else {
            return "";
        }
    }

    protected String getTitleText(MediaItem item) {
        if (item != null && item.getTitle()!=null) {
            return item.getTitle().toString();
        } else {
            return "";
        }
    }

    public void pauseTracking(MediaItem current) {
        // Closes an interval only for the tracked item and only while one is running: started at 0
        // and paused at 90,000 ms adds 90,000.
        if (this.currentMedia != null && current != null && this.currentMedia.getMediaId().equalsIgnoreCase(current.getMediaId()) && this.startTimeMillis != -1) {
            this.accumulatedMillis += System.currentTimeMillis() - this.startTimeMillis;
            this.startTimeMillis = -1;
        }
    }

    public void resumeTracking(MediaItem current) {
        if (this.currentMedia != null && current != null && this.currentMedia.getMediaId().equalsIgnoreCase(current.getMediaId())) {
            // Resuming while already running keeps the earlier start time, so no time is counted
            // twice.
            if (this.startTimeMillis == -1) {
                this.startTimeMillis = System.currentTimeMillis();
            }
        }
    }

    public void switchMedia(MediaItem media, long msCurrentPosition, int reason) {
        // The stop for the old item reports its saved playback position in seconds, not the
        // accumulated time, and always uses reason 0.
        if (this.currentMedia != null && (media == null || !this.currentMedia.getMediaId().equalsIgnoreCase(media.getMediaId()))) {
            MediaItem _currentMedia = this.currentMedia;
            long oldPosition = 0;
            if (this.service != null && this.service.getContentManager() != null) {
                long msDuration = this.service.getContentManager().getSavedDuration(_currentMedia);
                long msPosition = this.service.getContentManager().getSavedPosition(_currentMedia, msDuration);
                if (msPosition > 0) {
                    oldPosition = msPosition / 1000;
                }
            }
            this.reportStop(_currentMedia, oldPosition, 0);
        }
        // Calling again with the same id neither reports nor resets the timer; a different or null
        // media replaces the tracked item.
        if (this.currentMedia == null || media == null || !this.currentMedia.getMediaId().equalsIgnoreCase(media.getMediaId())) {
            this.currentMedia = media;
            if (media != null) {
                this.startTimeMillis = System.currentTimeMillis();
                this.accumulatedMillis = 0;
                this.reportStart(this.currentMedia, msCurrentPosition / 1000, reason);
            }
        }
    }

    public void stopTracking(MediaItem fallback, int reason) {
        // a paused tracker has no running interval to add
        if (this.startTimeMillis != -1) {
            this.accumulatedMillis += System.currentTimeMillis() - this.startTimeMillis;
        }
        // Here mediaPos carries the accumulated seconds: 90 s before a pause plus 30 s after
        // resuming gives 120.
        this.reportStop(fallback != null ? fallback : this.currentMedia, this.accumulatedMillis / 1000, reason);
        this.currentMedia = null;
        this.startTimeMillis = -1;
        this.accumulatedMillis = 0;
    }
}
