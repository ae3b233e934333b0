/*
 * Shows each article's formatted headline as a single button in a RecyclerView and reports the
 * tapped article to the ItemClickListener passed in at construction. ListAdapter diffs each
 * submitted list with ArticleDiffCallback, so callers replace whole lists through submitList
 * instead of editing items.
 */
package com.obnomex.app.epaper.overview.adapter.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obnomex.app.binding.ArticleOverlayBinding
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.util.ArticleDiffCallback
import com.obnomex.app.util.ItemClickListener
import com.obnomex.util.StringUtils

class ArticleListAdapter(private val interactor: ItemClickListener<HtmlArticle>) :
  ListAdapter<HtmlArticle, RecyclerView.ViewHolder>(ArticleDiffCallback()) {

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    // Turning off change animations stops rebound rows from cross-fading after a list update;
    // animators of other types are left untouched.
    super.onAttachedToRecyclerView(recyclerView)
    (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return ArticleViewHolder(
      ArticleOverlayBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
      ), interactor
    )
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // onCreateViewHolder only creates ArticleViewHolder, so this cast holds.
    val article = getItem(position)
    (holder as ArticleViewHolder).bind(article)
  }

  class ArticleViewHolder(
    private val binding: ArticleOverlayBinding,
    private val interactor: ItemClickListener<HtmlArticle>
  ) : RecyclerView.ViewHolder(binding.root) {
    fun bind(article: HtmlArticle) {
      binding.overlayButton.apply {
        text = StringUtils.formatText(article.headline)
        // The listener is reset on every bind, so a recycled holder reports the article it
        // currently shows.
        setOnClickListener { interactor.onClick(article) }
      }
    }
  }
}
