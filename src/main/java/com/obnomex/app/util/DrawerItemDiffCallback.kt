/*
 * Identifies drawer articles by drawer id and counts them changed only when id or title differs,
 * so other fields never trigger a rebind.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.drawer.DrawerArticle

class DrawerItemDiffCallback : DiffUtil.ItemCallback<DrawerArticle>() {

    override fun areContentsTheSame(oldItem: DrawerArticle, newItem: DrawerArticle): Boolean {
        return (oldItem.drawerId == newItem.drawerId) && (oldItem.drawerTitle == newItem.drawerTitle)
    }

    override fun areItemsTheSame(oldItem: DrawerArticle, newItem: DrawerArticle): Boolean {
        return oldItem.drawerId == newItem.drawerId
    }
}
