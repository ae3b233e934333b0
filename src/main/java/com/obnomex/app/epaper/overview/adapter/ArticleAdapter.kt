/*
 * Supplies a ViewPager2 with one HtmlArticleFragment per article, working from a private copy of
 * the list, so a null constructor argument simply yields no pages. Stable item ids come from
 * pdfArticleId, and updateArticles diffs the old list against the new one before swapping it in
 * place.
 */
package com.obnomex.app.epaper.overview.adapter

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obnomex.app.epaper.reader.htmlreader.ui.articles.HtmlArticleFragment
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.util.ArticleListDiffCallback

class ArticleAdapter(fragment: Fragment, articles: List<HtmlArticle>?) : FragmentStateAdapter(fragment) {

  private val articles = mutableListOf<HtmlArticle>()

  init {
    if (articles != null) {
      this.articles.clear()
      this.articles.addAll(articles)
    }
  }

  override fun getItemCount(): Int {
    return articles.size
  }

  override fun getItemId(position: Int): Long {
    return articles[position].pdfArticleId
  }

  /**
   * Uses the same field as getItemId so the pager keeps only the fragment states whose articles
   * are still present.
   */
  override fun containsItem(itemId: Long): Boolean {
    return articles.any { itemId == it.pdfArticleId }
  }

  override fun createFragment(position: Int): Fragment {
    val issue = articles[position]
    return HtmlArticleFragment().apply {
      // The fragment gets the article's id, while paging identity relies on pdfArticleId.
      arguments = bundleOf("kArticleId" to issue.id)
    }
  }

  fun updateArticles(articles: List<HtmlArticle>) {
    // calculateDiff reads the backing list synchronously, so it must run before the clear; changes
    // are dispatched only after the new items are in place.
    val diff = DiffUtil.calculateDiff(ArticleListDiffCallback(this.articles, articles), true)
    this.articles.clear()
    this.articles.addAll(articles)
    diff.dispatchUpdatesTo(this)
  }
}
