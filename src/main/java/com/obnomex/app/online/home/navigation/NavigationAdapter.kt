/*
 * Feeds navigation items to a ViewPager2 as one web tab fragment per item. Each item is keyed by a
 * hash of its id, so the pager can keep or drop tab fragments when diffed updates change the list.
 */
package com.obnomex.app.online.home.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.online.home.ui.NavigationTabFragment
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.util.ItemsDiffCallback

class NavigationAdapter(
    fragment: Fragment,
    list: List<Items>?
) : FragmentStateAdapter(fragment) {
    val items: MutableList<Items> = mutableListOf()

    /**
     * A null list leaves the adapter empty until updateItems supplies items.
     */
    init {
        list?.let {
            items.clear()
            items.addAll(list)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Items with a null id map to 0L, and containsItem uses the same mapping so the ids agree.
     */
    override fun getItemId(position: Int) = items[position].id?.hashCode()?.toLong() ?: 0L

    override fun containsItem(itemId: Long) = items.any { it.id?.hashCode()?.toLong() ?: 0L == itemId }

    override fun createFragment(position: Int): Fragment = NavigationTabFragment().apply {
        arguments = bundleOf(
            WebViewModel.KEY_URL to items[position].getURL(),
            "kPosition" to position
        )
    }

    fun updateItems(items: List<Items>) {
        // The diff must run before the clear below, because the callback is given this same list
        // instance.
        val diff = DiffUtil.calculateDiff(ItemsDiffCallback(this@NavigationAdapter.items, items), true)
        this@NavigationAdapter.items.clear()
        this@NavigationAdapter.items.addAll(items)
        diff.dispatchUpdatesTo(AdapterListUpdateCallback(this@NavigationAdapter))
    }
}
