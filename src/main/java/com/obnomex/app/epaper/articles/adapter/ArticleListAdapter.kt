package com.obnomex.app.epaper.articles.adapter

import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import com.obnomex.p4p.tmgs.ItemListAdapter
import com.obnomex.p4p.tmgs.ListItem.ItemType
import com.obnomex.p4p.tmgs.TMGSItemDiffCallback
import com.obnomex.p4p.tmgs.TMGSQuery
import com.obnomex.p4p.tmgs.TmgsResultsAdapter

class ArticleListAdapter(fragment: ItemListAdapter): TmgsResultsAdapter(fragment) {
    override fun isDateSeparator(p0: Int): Boolean {
        return false
    }

    private val allowedTypes =
        listOf(ItemType.ARTICLE_BOOKMARK, ItemType.ARTICLE, ItemType.SPEC_LAYOUT_LOAD_MORE)
    /**
     * A null response or null items gives an empty list. Types outside allowedTypes are dropped.
     */
    override fun setQueryResult(rs: TMGSQuery) {

        val newItems = rs.reponse?.items
            ?.filter {
                allowedTypes.contains(it.type)
            } ?: listOf()

        // The diff must be taken before mItems is replaced. true enables move detection.
        val diffResult: DiffUtil.DiffResult =
            DiffUtil.calculateDiff(TMGSItemDiffCallback(items, newItems), true)

        items.clear()
        items.addAll(newItems)

        // Dispatched after mItems holds the new list, so the adapter callbacks read the new data.
        diffResult.dispatchUpdatesTo(AdapterListUpdateCallback(this))

    }
}
