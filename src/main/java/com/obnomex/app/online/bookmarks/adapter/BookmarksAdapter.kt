/*
 * Binds each online bookmark to a swipeable row and confirms removal in a dialog. Each holder
 * keeps its current bookmark, because the dialog actions receive the holder, not the bookmark. Row
 * taps go to onItemClicked, while a confirmed removal reaches the listener through
 * RemoveBookmarkAction.
 */
package com.obnomex.app.online.bookmarks.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.ItemOnlineBookmarkBinding
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.EntryDiffCallback
import com.obnomex.app.util.ListItemListener
import com.obnomex.p4p.core.App
import com.obnomex.uilib.SwipeLayout
import java.util.Locale
import net.netzindianer.lr.R

class BookmarksAdapter(
    private val interactor: ListItemListener,
) : ListAdapter<OnlineBookmark, BookmarksAdapter.BookmarkViewHolder>(EntryDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val binding =
            ItemOnlineBookmarkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BookmarkViewHolder(binding, interactor)
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) =
        holder.bind(getItem(position))

    class BookmarkViewHolder(
        internal val binding: ItemOnlineBookmarkBinding,
        internal val interactor: ListItemListener,
    ) : RecyclerView.ViewHolder(binding.root), SwipeLayout.SwipeListener {

        internal lateinit var currentBookmark: OnlineBookmark

        init {
            binding.swipeView.setSwipeListener(this)
        }

        fun bind(bookmark: OnlineBookmark) {
            currentBookmark = bookmark
            binding.apply {
                deleteButton.setOnClickListener { showRemoveDialog(true) }
                bookmarkButton.apply {
                    // Every row is a saved bookmark, so the icon is set active on each bind, which
                    // also clears a state left by a recycled row.
                    isActivated = true
                    setOnClickListener { showRemoveDialog(false) }
                }
                titleText.text = bookmark.title
                bodyText.text = bookmark.subtitle
                val date = DateUtils.formatDate(bookmark.createdAt, "dd. MMMM yyyy")
                val loc = bookmark.location.uppercase(Locale.ROOT)
                // The root locale keeps uppercasing independent of device language, so a location
                // of "city" gives "CITY | " followed by the formatted date.
                dateText.text = "$loc | $date"
                binding.mainView.setOnClickListener {
                    interactor.onItemClicked(bookmark)
                }
            }
        }

        internal fun resetItem(activated: Boolean) {
            if (!activated) binding.bookmarkButton.isActivated = true
            // Closes a row that was swiped open, after a cancel or an offline removal attempt.
            binding.swipeView.close()
        }

        // Delete button and swipe pass true; the bookmark button passes false, which turns the
        // icon off while the dialog is open and has resetItem turn it back on.
        private fun showRemoveDialog(activated: Boolean) {
            if (!activated) binding.bookmarkButton.isActivated = false
            App.get().dialogFactory.createFromResource(R.string.remove_bookmark_message).apply {
                setTitle(R.string.remove_bookmark_title)
                setPositiveButton(R.string.remove_bookmark, RemoveBookmarkAction(this@BookmarkViewHolder, activated))
                setNegativeButton(R.string.cancel, RestoreAction(this@BookmarkViewHolder, activated))
                setCancelListener(RestoreAction(this@BookmarkViewHolder, activated))
            }.show()
        }

        override fun onSwiped(position: Int) {
            showRemoveDialog(true)
        }
    }
}
