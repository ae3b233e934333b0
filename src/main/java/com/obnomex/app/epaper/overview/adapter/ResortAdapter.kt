/*
 * Follows the article pager's pattern, but per resort. Each page is an HtmlResortFragment given
 * the resort's number under kPageNumber, and that number, widened to Long, is also the stable item
 * id that containsItem checks. updateResorts diffs the old list against the new one with moves
 * detected, replaces the backing list in place and then dispatches the changes.
 */
package com.obnomex.app.epaper.overview.adapter

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obnomex.app.epaper.reader.htmlreader.ui.resorts.HtmlResortFragment
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.util.ResortListDiffCallback

class ResortAdapter(fragment: Fragment, resorts: List<HtmlResort>?) :
  FragmentStateAdapter(fragment) {

  private val resorts = mutableListOf<HtmlResort>()

  init {
    if (resorts != null) {
      this.resorts.clear()
      this.resorts.addAll(resorts)
    }
  }

  override fun getItemCount(): Int {
    return resorts.size
  }

  override fun getItemId(position: Int): Long {
    return resorts[position].number.toLong()
  }

  override fun containsItem(itemId: Long): Boolean {
    return resorts.any { itemId == it.number.toLong() }
  }

  override fun createFragment(position: Int): Fragment {
    val page = resorts[position].number
    return HtmlResortFragment().apply {
      arguments = bundleOf("kPageNumber" to page)
    }
  }

  /**
   * Returns the backing list itself rather than a copy, so callers see later updateResorts
   * changes.
   */
  fun getResorts(): List<HtmlResort> {
    return resorts
  }

  fun updateResorts(resorts: List<HtmlResort>) {
    val diff = DiffUtil.calculateDiff(ResortListDiffCallback(this.resorts, resorts), true)
    this.resorts.clear()
    this.resorts.addAll(resorts)
    diff.dispatchUpdatesTo(this)
  }
}
