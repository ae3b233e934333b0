/*
 * Lets list diffing treat two articles as the same item when their ids match, and as unchanged
 * only when they are fully equal.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.reader.model.html.HtmlArticle

class ArticleDiffCallback : DiffUtil.ItemCallback<HtmlArticle>() {

    override fun areContentsTheSame(oldItem: HtmlArticle, newItem: HtmlArticle): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: HtmlArticle, newItem: HtmlArticle): Boolean {
        return oldItem.id == newItem.id
    }
}
