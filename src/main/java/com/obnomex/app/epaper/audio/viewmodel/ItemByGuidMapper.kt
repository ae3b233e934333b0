/*
 * Finds the first captured item whose matchesId accepts the guid, returning null when none does or
 * the list is empty.
 */
package com.obnomex.app.epaper.audio.viewmodel

import androidx.arch.core.util.Function
import com.obnomex.audio.content.AudioContentItem

internal class ItemByGuidMapper(private val items: List<AudioContentItem>) :
    Function<String?, AudioContentItem?> {
    override fun apply(input: String?): AudioContentItem? {
        return items.find { it.matchesId(input) }
    }
}
