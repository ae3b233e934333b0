/*
 * Identifies drawer sections by title alone, so renaming a section reads as a removal plus an
 * insertion; it is unchanged only when title and article list are equal.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.drawer.DrawerSection

class DrawerDiffCallback : DiffUtil.ItemCallback<DrawerSection>() {

    override fun areContentsTheSame(oldItem: DrawerSection, newItem: DrawerSection): Boolean {
        return (oldItem.drawerTitle == newItem.drawerTitle)
                && (oldItem.drawerArticles == newItem.drawerArticles)
    }

    override fun areItemsTheSame(oldItem: DrawerSection, newItem: DrawerSection): Boolean {
        return oldItem.drawerTitle == newItem.drawerTitle
    }
}
