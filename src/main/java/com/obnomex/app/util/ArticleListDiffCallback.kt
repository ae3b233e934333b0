/*
 * Compares a fixed old and a fixed new article list by position for a one-shot diff; an article
 * keeps its identity by id, while any other field difference counts as changed content.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.reader.model.html.HtmlArticle

class ArticleListDiffCallback(
    private val oldItems: List<HtmlArticle>,
    private val newItems: List<HtmlArticle>
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]

        // Equal ids with unequal fields make the diff report a change in place rather than a
        // removal and insertion.
        return old.id == new.id
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }
}
