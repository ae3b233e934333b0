/*
 * Treats issues with equal ids as equal in content too, so updates to other issue fields produce
 * no change notification.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import app.groups.Issue

class RecordDiffCallback : DiffUtil.ItemCallback<Issue>() {

    override fun areItemsTheSame(oldItem: Issue, newItem: Issue): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Issue, newItem: Issue): Boolean {
        return areItemsTheSame(oldItem, newItem)
    }
}
