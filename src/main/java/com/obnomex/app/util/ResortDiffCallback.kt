/*
 * Identifies a resort by number and title together, so changing either makes it a new item;
 * otherwise any field difference counts as changed content.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.reader.model.html.HtmlResort

class ResortDiffCallback : DiffUtil.ItemCallback<HtmlResort>() {

    override fun areContentsTheSame(oldItem: HtmlResort, newItem: HtmlResort): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: HtmlResort, newItem: HtmlResort): Boolean {
        return (oldItem.number == newItem.number) && (oldItem.title == newItem.title)
    }
}
