/*
 * Compares groups only by id for both identity and content, so a group whose other fields change
 * is never rebound.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import app.groups.Group

class ModelDiffCallback : DiffUtil.ItemCallback<Group>() {

    override fun areItemsTheSame(oldItem: Group, newItem: Group): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Group, newItem: Group): Boolean {
        return oldItem.id == newItem.id
    }
}
