/*
 * Shows drawer sections as expandable rows. Each row has a button with the upper-cased section
 * title and a nested ArticleAdapter list of that section's articles. Which rows are open depends
 * on expandedTitles, which is matched against section titles and set from outside through
 * setExpandedTitles. A section tap only notifies the OverlayClickListener, so a row opens or
 * closes only when the owner sends new titles.
 */
package com.obnomex.app.epaper.articles.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obnomex.app.binding.ItemResortBinding
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.util.DrawerDiffCallback
import com.obnomex.app.util.ItemClickListener
import com.obnomex.app.util.OverlayClickListener
import java.util.Locale

class ResortAdapter(
    private val resortInteractor: OverlayClickListener<DrawerSection>,
    private val articleInteractor: ItemClickListener<DrawerArticle>,
) :
    ListAdapter<DrawerSection, ResortAdapter.ResortViewHolder>(DrawerDiffCallback()) {


    /**
     * Rows are matched by title string, so two sections with the same title open and close
     * together.
     */
    private val expandedTitles: MutableList<String> = mutableListOf()

    fun setExpandedTitles(expandedTitles: List<String>) {
        this.expandedTitles.clear()
        this.expandedTitles.addAll(expandedTitles)
        // Rebinds every current row, because any of them may have changed state; the list itself
        // is not re-diffed.
        notifyItemRangeChanged(0, itemCount)
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }


    override fun onBindViewHolder(holder: ResortViewHolder, position: Int) {
        val resort = getItem(position)
        // A linear lookup in the title list on every bind.
        holder.bind(resort, expandedTitles.contains(resort.drawerTitle))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResortViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemResortBinding.inflate(inflater, parent, false)
        return ResortViewHolder(binding, resortInteractor, articleInteractor)
    }


    class ResortViewHolder(
        private val binding: ItemResortBinding,
        private val resortInteractor: OverlayClickListener<DrawerSection>,
        private val articleInteractor: ItemClickListener<DrawerArticle>,
        ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Created on the first bind and kept for the holder's lifetime. A recycled holder
         * therefore reuses one nested adapter, and submitList diffs the new section's articles
         * against those of the previous section.
         */
        private val articlesAdapter by lazy { ArticleAdapter(articleInteractor) }

        fun bind(resort: DrawerSection, isExpanded: Boolean) {
            binding.resortArticlesList.adapter = articlesAdapter
            articlesAdapter.submitList(resort.drawerArticles)
            // Locale.GERMANY fixes the case rules regardless of device locale; for example,
            // "straße" becomes "STRASSE".
            binding.resortButton.text = resort.drawerTitle.uppercase(Locale.GERMANY)
            binding.resortButton.setOnClickListener {
                resortInteractor.onClick(resort)
            }
            // The activated state lets state-dependent drawables show the expanded look. Collapsed
            // rows use GONE, so the nested list takes no space.
            binding.resortButton.isActivated = isExpanded
            binding.resortArticlesList.visibility = if (isExpanded) View.VISIBLE else View.GONE
        }

    }

}
