/*
 * For each player state, builds a LiveData mapping the view model's currentAudioItem through a
 * PlayingItemMatcher holding the captured guid and that state.
 */
package com.obnomex.app.epaper.audio.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

internal class PlayingStateMapper(
    private val audioViewModel: AudioViewModel,
    private val guid: String?,
) : Function<Int?, LiveData<Boolean>> {
    override fun apply(input: Int?): LiveData<Boolean> {
        return Transformations.map(audioViewModel.currentAudioItem, PlayingItemMatcher(guid, input))
    }
}
