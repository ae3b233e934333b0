/*
 * Page-thumbnail adapter that also labels pages with resort titles. setResorts replaces the resort
 * list and rebinds the visible range. Each ResortViewHolder shows the first logical page number
 * and the title of the resort whose resortPageIdx equals its adapter position, switches the two
 * thumbnail views and loads a thumbnail from the tile manager.
 */
package com.obnomex.app.epaper.resortlist

import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import com.obnomex.app.epaper.reader.model.pdf.PdfResort
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.engine.PageView
import com.obnomex.pdf.gui.PageAdapter
import com.obnomex.pdf.gui.PageViewHolder
import net.netzindianer.lr.R
import java.util.Locale

class ResortAdapter(activity: PdfReaderActivity) : PageAdapter(activity) {

    private val resorts: MutableList<PdfResort> = mutableListOf()

    override fun createViewHolder(v: View): PageViewHolder {
        return ResortViewHolder(v)
    }

    fun setResorts(newResorts: List<PdfResort>) {
        resorts.clear()
        resorts.addAll(newResorts)
        // The item count comes from PageAdapter and does not change, so existing rows are rebound
        // to pick up the new titles.
        notifyItemRangeChanged(0, itemCount)
    }

    inner class ResortViewHolder(itemView: View) : PageViewHolder(itemView) {
        private val resortTitle by lazy {
            itemView.findViewById<TextView>(R.id.pdfOThumbResortTextView)
        }
        private val pageNumberView = pageNumberText
        private val singlePageThumb = singlePageImage
        private val doublePageThumb = doublePageImage

        override fun bindPage(page: PageView, activity: PdfReaderActivity) {
            this.currentPage = page
            // Shows the first logical page number, or an empty text when the page has none.
            pageNumberView.text = page.logicalPageNos.getOrNull(0)?.toString() ?: ""

            // Lower-cases the resort title and capitalizes every word except "und"
            var title = ""
            // Uses the first resort whose page index matches the position; with no match, the
            // title stays empty. Words are split at spaces and hyphens, so "NORD-OST UND SPORT"
            // becomes "Nord-Ost und Sport".
            resorts.find { it.resortPageIdx == adapterPosition }?.drawerTitle?.let { drawerTitle ->
                title = drawerTitle.lowercase(Locale.GERMANY)
                title = title.replace(Regex("[^ -]+")) { match ->
                    val word = match.value
                    if (word != "und") word.replaceFirstChar { it.uppercase(Locale.GERMANY) } else word
                }
            }
            resortTitle.text = title

            singlePageThumb.visibility = if (page.isDoublePage) View.VISIBLE else View.GONE

            doublePageThumb.visibility = if (page.isSinglePage) View.VISIBLE else View.GONE

            try {
                // A placeholder cover is decoded first, and the tile manager's thumbnail replaces
                // it when one is available. This holder is passed to the tile manager as well.
                var thumb = BitmapFactory.decodeResource(activity.resources, R.drawable.tmp_cover)
                if (page.isDoublePage) {
                    thumb = activity.tileManager.getPageThumbnail(page.pageIndex, this)?.bitmap ?: thumb
                    singlePageThumb.setImageBitmap(thumb)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

    }

}
