/*
 * Binds an article row and routes its clicks. A tap on the row goes to the base handler in delete
 * mode, and otherwise opens the bookmark or the article. The bookmark button toggles the bookmark
 * only with a valid external subscription, and otherwise posts a navigation event to the
 * not-logged-in screen. bind builds the resort-and-date line, hides an empty title and activates
 * the button only for bookmarked items. Subclasses reuse hasValidExternalAbo and override onClick.
 */
package com.obnomex.app.epaper.tmgs.ui.bookmark

import android.view.View
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.util.DateUtils
import com.obnomex.p4p.core.App
import com.obnomex.p4p.tmgs.ItemViewHolder
import com.obnomex.p4p.tmgs.ListItem
import com.obnomex.p4p.tmgs.ListItem.ItemType.ARTICLE
import com.obnomex.p4p.tmgs.ListItem.ItemType.ARTICLE_BOOKMARK
import com.obnomex.p4p.tmgs.TmgsResultsAdapter
import java.util.Locale
import net.netzindianer.lr.R

open class ArticleItemView(private val appNavigator: AppEventManager, adapter: TmgsResultsAdapter?, view: View?, viewType: Int) :
    ItemViewHolder(adapter, view, viewType) {

    override fun onClick(v: View?) {
        when (v) {
            this.rootView, this.mainView -> {
                // Delete mode takes precedence, so the tap goes to the base handler instead of
                // opening anything.
                if (adapter.host.isDeleteModeActive())
                    super.onClick(v)
                else if (item.bookmark == null) {
                    adapter.host.onArticleClicked(item.article)
                } else if (item.bookmark?.item == null) {
                    adapter.host.onArticleClicked(item.article)
                } else {
                    adapter.host.onBookmarkClicked(item.bookmark!!)
                }
            }
            this.bookmarkButton -> {
                // only perform if has external abo
                if(hasValidExternalAbo())
                    // The button state follows the value returned by toggleBookmark, so button and
                    // item cannot drift apart.
                    this.bookmarkButton?.isActivated = item.toggleBookmark()
                else
                    appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_not_logged_in))
            }
            else -> super.onClick(v)
        }
    }

    override fun bind(item: ListItem) {
        super.bind(item)

        if (item.type == ARTICLE || item.type == ARTICLE_BOOKMARK) item.article?.also {
            // The resort falls back from "ressort" to "category". With resort "sport" the text
            // becomes "SPORT | " followed by the date in dd. MMMM yyyy form. With neither key,
            // only the date is shown.
            val resort = it.getExtraValue("ressort") ?: it.getExtraValue("category")
            val date = DateUtils.formatDate(it.releaseDate, "dd. MMMM yyyy")
            val builder = StringBuilder()
            if (resort != null) {
                builder.append(resort?.uppercase(Locale.GERMANY)).append(" | ")
            }
            builder.append(date)
            dateText.setText(builder)
        }

        this.titleText?.apply { visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE }
        this.bookmarkButton?.apply {
            visibility = View.VISIBLE
            // Without a valid subscription the button stays inactive even for bookmarked items,
            // matching the click path that refuses to toggle.
            isActivated = item.isBookmarked && hasValidExternalAbo()
        }
    }

    protected fun hasValidExternalAbo() = App.get().accessManager.firstValidExternalAbo != null
}
