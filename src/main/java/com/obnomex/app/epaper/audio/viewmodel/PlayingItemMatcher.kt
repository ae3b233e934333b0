/*
 * Yields true only when the item's mediaId equals the captured guid and the captured state is
 * STATE_PLAYING; a null item compares its mediaId as null.
 */
package com.obnomex.app.epaper.audio.viewmodel

import android.support.v4.media.session.PlaybackStateCompat
import androidx.arch.core.util.Function
import com.obnomex.audio.content.AudioContentItem

internal class PlayingItemMatcher(
    private val guid: String?,
    private val state: Int?
) : Function<AudioContentItem?, Boolean> {
    override fun apply(input: AudioContentItem?): Boolean {
        return (input?.mediaId == guid && state == PlaybackStateCompat.STATE_PLAYING)
    }
}
