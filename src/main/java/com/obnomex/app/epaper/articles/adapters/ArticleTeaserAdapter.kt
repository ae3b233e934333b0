/*
 * Shows search results as teaser rows with a kicker line and a title line. Both lines are turned
 * from HTML into plain text with whitespace runs collapsed. Tapping anywhere on the row container
 * passes the article to the ItemClickListener. Lists are diffed with DrawerItemDiffCallback, as in
 * ArticleAdapter.
 */
package com.obnomex.app.epaper.articles.adapters

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.PdfSearchResultItemBinding
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.util.DrawerItemDiffCallback
import com.obnomex.app.util.ItemClickListener
import com.obnomex.util.StringUtils

class ArticleTeaserAdapter(
    private val interactor: ItemClickListener<DrawerArticle>,
) :
    ListAdapter<DrawerArticle, ArticleTeaserAdapter.ArticleTeaserViewHolder>(DrawerItemDiffCallback()) {


    override fun onBindViewHolder(holder: ArticleTeaserViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleTeaserViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = PdfSearchResultItemBinding.inflate(inflater, parent, false)
        return ArticleTeaserViewHolder(binding, interactor)
    }


    class ArticleTeaserViewHolder(
        private val binding: PdfSearchResultItemBinding,
        private val interactor: ItemClickListener<DrawerArticle>,
        ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(article: DrawerArticle) {
            // The listener is set on the whole container rather than on a single text view, and it
            // is rebound each time so recycled rows report their current article.
            binding.container.setOnClickListener {
                interactor.onClick(article)
            }
            // Html.fromHtml with flags 0 strips tags and decodes entities. The plain text then
            // goes through reduceWhiteSpaceChars, after which any run of 2 to 100 whitespace
            // characters becomes one space and the ends are trimmed. The safe calls leave the text
            // null if reduceWhiteSpaceChars returns null.
            binding.resortTitle.text = StringUtils.reduceWhiteSpaceChars(
                Html.fromHtml(
                    article.drawerKicker,
                    0
                ).toString()
            )?.replace("[\\s]{2,100}".toRegex(), " ")?.trim()
            binding.articleTitle.text = StringUtils.reduceWhiteSpaceChars(
                Html.fromHtml(
                    article.drawerTitle,
                    0
                ).toString()
            )?.replace("[\\s]{2,100}".toRegex(), " ")?.trim()
            // The check uses the raw HTML string, not the cleaned text, so only an empty
            // drawerTitle hides the title view.
            binding.articleTitle.visibility =
                if (article.drawerTitle.isEmpty()) View.GONE else View.VISIBLE
        }

    }

}
