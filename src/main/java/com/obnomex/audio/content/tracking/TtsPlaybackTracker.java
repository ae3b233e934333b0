/*
 * Reports text-to-speech playback as "start_tts" and "stop_tts" events to the shared EventTracker,
 * sending the same fields for both: media id, parent issue position and type, title, ressort,
 * downloaded flag, duration in seconds, position and reason. Nothing is sent while no EventTracker
 * instance exists.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;

import app.groups.Issue;
import app.tracking.EventTracker;

public class TtsPlaybackTracker extends PlaybackTimeTracker {
    public TtsPlaybackTracker(BaseMediaBrowserService service) {
        super(service);
    }

    @Override
    protected void reportStart(MediaItem currentMedia, long mediaPos, int reason){
        if(EventTracker.getInstance()!=null) {
            // Null media is still reported, with a null id, -1 for position, type and duration,
            // empty texts and a downloaded flag of 0.
            EventTracker.getInstance().trackEvent("start_tts",
                    currentMedia != null ? currentMedia.getMediaId() : null,
                    this.getParentPosition(currentMedia),
                    this.getParentType(currentMedia),
                    this.getTitleText(currentMedia),
                    this.getDescription(currentMedia),
                    currentMedia != null ? (currentMedia.isDownloaded() ? 1 : 0) : 0,
                    this.getDurationSeconds(currentMedia),
                    mediaPos,
                    reason);
        }
    }
    @Override
    protected void reportStop(MediaItem currentMedia, long mediaPos, int reason){
        if(EventTracker.getInstance()!=null) {
            EventTracker.getInstance().trackEvent("stop_tts",
                    currentMedia != null ? currentMedia.getMediaId() : null,
                    this.getParentPosition(currentMedia),
                    this.getParentType(currentMedia),
                    this.getTitleText(currentMedia),
                    this.getDescription(currentMedia),
                    currentMedia != null ? (currentMedia.isDownloaded() ? 1 : 0) : 0,
                    this.getDurationSeconds(currentMedia),
                    mediaPos,
                    reason);
        }
    }

    /**
     * Returns -1 when the item has no parent or the parent is not an Issue.
     */
    public int getParentPosition(MediaItem mediaItem) {
        if (mediaItem != null) {
            Object parent = mediaItem.getParent();
            if (parent instanceof Issue) {
                return ((Issue) parent).getPosition();
            }
        }
        return -1;
    }

    protected int getParentType(MediaItem mediaItem) {
        if (mediaItem != null) {
            Object parent = mediaItem.getParent();
            if (parent instanceof Issue) {
                Issue issue = (Issue) parent;
                // Primary is tested first, so an issue reporting both types counts as 0; an issue
                // of neither type gives -1.
                if (issue.isPrimaryType()) {
                    return 0;
                } else if (issue.isSecondaryType()) {
                    return 1;
                }
            }
        }

        return -1;
    }
}
