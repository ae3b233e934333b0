/*
 * Reports whether the item's mediaId is in the captured playlist; a null item or null mediaId
 * gives false.
 */
package com.obnomex.app.epaper.audio.viewmodel

import androidx.arch.core.util.Function
import com.obnomex.audio.content.AudioContentItem

internal class PlaylistMembershipMapper(private val playlist: List<String>) :
    Function<AudioContentItem?, Boolean> {
    override fun apply(input: AudioContentItem?): Boolean {
        return input?.mediaId?.let { playlist.contains(it) } ?: false
    }
}
