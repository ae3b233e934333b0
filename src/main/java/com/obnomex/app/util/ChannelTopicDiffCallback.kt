/*
 * Tracks topics by id and counts one as changed only when its name differs, so differences in
 * other fields cause no rebind.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.cleverpush.ChannelTopic

class ChannelTopicDiffCallback : DiffUtil.ItemCallback<ChannelTopic>() {

    override fun areContentsTheSame(oldItem: ChannelTopic, newItem: ChannelTopic): Boolean {
        return oldItem.name == newItem.name
    }

    override fun areItemsTheSame(oldItem: ChannelTopic, newItem: ChannelTopic): Boolean {
        return oldItem.id == newItem.id
    }
}
