/*
 * Shows a list of DrawerArticle items as buttons, each labelled with its whitespace-reduced title,
 * and forwards taps to the given ItemClickListener. Submitted lists are diffed with
 * DrawerItemDiffCallback. Change animations are switched off on attach, so a rebound row is not
 * animated.
 */
package com.obnomex.app.epaper.articles.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obnomex.app.binding.ItemResortArticleBinding
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.util.DrawerItemDiffCallback
import com.obnomex.app.util.ItemClickListener
import com.obnomex.util.StringUtils

class ArticleAdapter(
    private val interactor: ItemClickListener<DrawerArticle>,
) :
    ListAdapter<DrawerArticle, ArticleAdapter.ArticleViewHolder>(DrawerItemDiffCallback()) {


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }


    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemResortArticleBinding.inflate(inflater, parent, false)
        // The same interactor goes to every holder, so all rows report to one listener.
        return ArticleViewHolder(binding, interactor)
    }


    class ArticleViewHolder(
        private val binding: ItemResortArticleBinding,
        private val interactor: ItemClickListener<DrawerArticle>,
        ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(article: DrawerArticle) {
            binding.button.text = StringUtils.reduceWhiteSpaceChars(article.drawerTitle)
            // The listener is replaced on each bind, so a recycled holder reports the article it
            // currently shows, not one bound earlier.
            binding.button.setOnClickListener {
                interactor.onClick(article)
            }
        }

    }

}
