/*
 * Lists resorts as overlay cards, each with its name, a preview image and a nested
 * ArticleListAdapter of headlines, trimmed to four unless the resort's number is in expandedPages.
 * The more/fewer button only reports the resort to resortInteractor; the visible state changes
 * when setExpandedPages replaces the numbers and rebinds every item. Each holder fixes its card
 * height after first layout, using a value cached once in overlayHeight and shared by all holders.
 */
package com.obnomex.app.epaper.overview.adapter.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.bumptech.glide.Glide
import app.download.Download
import com.obnomex.app.binding.ItemResortOverlayBinding
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.util.ItemClickListener
import com.obnomex.app.util.OverlayClickListener
import com.obnomex.app.util.ResortDiffCallback
import net.netzindianer.lr.R
import java.io.File

class ResortListAdapter(
  private val issueDir: Download,
  val resortInteractor: OverlayClickListener<HtmlResort>,
  val articleInteractor: ItemClickListener<HtmlArticle>
) : ListAdapter<HtmlResort, RecyclerView.ViewHolder>(ResortDiffCallback()) {

  /**
   * Resort numbers whose article lists are shown in full, matched against HtmlResort.number in
   * onBindViewHolder.
   */
  private val expandedPages = mutableListOf<Int>()
  /**
   * -1 means the height has not been measured yet; getOverlayHeight keeps recomputing while this
   * value is zero or less.
   */
  private var overlayHeight = -1

  fun setExpandedPages(expandedPages: List<Int>) {
    this.expandedPages.clear()
    this.expandedPages.addAll(expandedPages)
    notifyItemRangeChanged(0, itemCount)
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // A non-recyclable holder is never reused for another position, so new ones are inflated and
    // each runs the init setup.
    return ResortViewHolder(
      ItemResortOverlayBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
      )
    ).apply { setIsRecyclable(false) }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val resort = getItem(position)
    (holder as ResortViewHolder).bind(resort, expandedPages.contains(resort.number))
  }

  // Space from the card's top to the root's bottom minus the article spacing; computed once and cached.
  private fun getOverlayHeight(binding: ItemResortOverlayBinding): Int {
    if (overlayHeight <= 0) {
      val context = binding.root.context
      val cardLocation = IntArray(2)
      binding.card.getLocationInWindow(cardLocation)
      val rootLocation = IntArray(2)
      binding.root.getLocationInWindow(rootLocation)
      // Example: the root at window y=100 with a measured height of 1000, the card at y=300 and a
      // spacing of 16 give 100+1000-300-16 = 784 px.
      overlayHeight = rootLocation[1] + binding.root.measuredHeight - cardLocation[1] -
          context.resources.getDimensionPixelSize(R.dimen.overlay_article_spacing)
    }
    return overlayHeight
  }

  inner class ResortViewHolder(private val binding: ItemResortOverlayBinding) :
    RecyclerView.ViewHolder(binding.root) {

    private val context: Context
      get() = binding.root.context

    private val articleList by lazy { ArticleListAdapter(articleInteractor) }
    private val divider by lazy {
      DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
        try {
          // If the drawable can't be resolved, the !! throws, the error is printed and the
          // decoration keeps its default divider.
          setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider_overlay_article)!!)
        } catch (e: Throwable) {
          e.printStackTrace()
        }
      }
    }

    init {
      // Posted so the root and card have been laid out before their window positions are read.
      binding.root.post {
        val height = getOverlayHeight(binding)
        ConstraintSet().apply {
          clone(binding.root)
          constrainHeight(R.id.card, height)
          applyTo(binding.root)
        }
      }
      binding.root.setOnClickListener(CloseOverlayListener(this@ResortListAdapter))
      binding.articlesList.apply {
        adapter = articleList
        addItemDecoration(divider)
      }
    }

    fun bind(resort: HtmlResort, expanded: Boolean) {
      binding.resortName.text = resort.title
      // The image and its click target are set only when a preview path exists; the path is
      // resolved under the issue's download directory and loaded by Glide as a file URI.
      resort.previewImagePath?.let { assetPath ->
        File(issueDir.directory.absolutePath, assetPath).also { image ->
          Glide.with(binding.root)
            .load("file://${image.absolutePath}")
            .into(binding.articleImage)
        }
        // Tapping the image opens the first preview article id, if there is one.
        resort.previewArticlesIds.firstOrNull()?.let { resortId ->
          binding.articleImage.setOnClickListener(
            ArticleClickListener(
              this@ResortListAdapter,
              resortId
            )
          )
        }
      }
      binding.moreButton.setOnClickListener {
        // Any label other than the "more" string means the list is expanded, so it scrolls back to
        // the top over 40 ms; the callback is delayed by the same 40 ms.
        if (binding.moreButton.text != context.getString(R.string.more)) {
          binding.nestedScrollView.smoothScrollTo(0, 0, 40)
        }
        binding.nestedScrollView.postDelayed({
          resortInteractor.onClick(resort)
        }, 40)
      }
      // Animates the change in card size caused by the list update below.
      TransitionManager.beginDelayedTransition(
        binding.root,
        AutoTransition().apply {
          addTarget(binding.card)
        }
      )
      val articles = resort.articles.filter { it.headline.isNotEmpty() }
      // Example: six articles with headlines shown collapsed give four rows and a visible button;
      // three give all three rows and a hidden button.
      val filteredArticles = if (!expanded) articles.take(4) else articles
      // Shown while expanded (to collapse) or when articles were cut off (to expand).
      binding.moreButton.visibility = if (expanded || articles.size > filteredArticles.size) {
        View.VISIBLE
      } else {
        View.GONE
      }
      // The label is set in the commit callback, after the nested list has applied its new items.
      articleList.submitList(filteredArticles) {
        binding.moreButton.text = if (expanded) {
          context.getString(R.string.fewer)
        } else {
          context.getString(R.string.more)
        }
      }
    }
  }
}
