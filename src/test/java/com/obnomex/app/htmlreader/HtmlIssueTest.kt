/*
 * Exercises the HTML reader on today's free Stadt issue, taken in the home and opened as
 * NPGHtmlReaderActivity. The reader starts on the first section, and a swipe changes the selected
 * tab. The drawer lists sections, opens an article at its place in the articles pager, and reports
 * search hits. A font size set in the context menu is sent as a script to the shown article,
 * reaches the next article and is sent again after a new launch. PageKeepingWebView keeps those
 * scripts from hiding which page file is shown.
 */
package com.obnomex.app.htmlreader

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.obnomex.app.AppHost
import com.obnomex.app.epaper.reader.htmlreader.ui.NPGHtmlReaderActivity
import com.obnomex.app.home.HomeHost
import com.obnomex.app.home.HomeHost.await
import com.obnomex.app.home.HomeHost.choose
import com.obnomex.app.home.HomeHost.day
import com.obnomex.app.home.HomeHost.tapId
import com.obnomex.app.pdf.PdfHost
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** As on Android, a script run through loadUrl leaves the web view's page as it was (Robolectric's web view takes it for the page). */
@Implements(WebView::class)
class PageKeepingWebView : ShadowWebView() {
    /**
     * The last url loaded that was not a script; null until a page is given.
     */
    private var page: String? = null

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        // Scripts leave page unchanged, while super still records them, so lastLoadedUrl returns
        // the script and getUrl the page file.
        if (!url.startsWith("javascript:")) page = url
        super.loadUrl(url, headers)
    }

    @Implementation
    override fun getUrl(): String? = page
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageKeepingWebView::class])
class HtmlIssueTest {
    /** The HTML issue of the chosen day, opened from the home with a tap. */
    private fun open(home: Activity): NPGHtmlReaderActivity {
        tapId(home, "issue_button")
        HomeHost.settle()
        // AppHost.follow returns the activity the tap started; the cast fails if the issue opened
        // in any other reader.
        return AppHost.follow(home) as NPGHtmlReaderActivity
    }

    /**
     * The text of the tab at the selected position, e.g. "SPORT" once the pager is on item 1.
     */
    private fun selectedTab(reader: Activity) = reader.findViewById<TabLayout>(R.id.tab_layout).let { it.getTabAt(it.selectedTabPosition)!!.text.toString() }

    /** The file the page's web view shows. */
    private fun loaded(page: View?) = page!!.findViewById<WebView>(R.id.web_view).url.orEmpty()

    /** What the page's web view was last given: its file, or a script sent to it. */
    private fun script(page: View?) = shadowOf(page!!.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.orEmpty()

    /**
     * ViewPager2 holds its pages in a RecyclerView as its first child; the holder at currentItem
     * is the shown page, or null while it is not bound.
     */
    private fun shownPage(pager: ViewPager2): View? =
        ((pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(pager.currentItem))?.itemView

    /** Taps the drawer's row holding the text. */
    private fun tapInDrawer(reader: Activity, text: String) {
        var view: View? = find(reader.findViewById(R.id.drawer_container), text) ?: throw AssertionError("no \"$text\" in " + PdfHost.texts(reader.findViewById(R.id.drawer_container)))
        // Climbs from the text to the first ancestor with a click listener, since the text view
        // itself may not take the click.
        while (!view!!.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        HomeHost.settle()
    }

    /**
     * Depth-first search for the first shown TextView with exactly this text; a hidden view's
     * whole subtree is skipped.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun `a free HTML issue taken in the home opens on its first section, swipes, its drawer opens and finds articles, and keeps the font size`() {
        val home = AppHost.firstStart()
        choose(home, "Stadt", day(0))
        // The home is switched to the HTML type before the group 13 HTML issue is looked up and
        // taken.
        tapId(home, "type_html_button")
        val issue = App.get().currentAppContext.pageConfig.getGroup(13).issues.first { it.type == "html" }
        tapId(home, "issue_button")
        HomeHost.takeFree(home, "Rundschau Stadt", day(0))
        await(20000, "download") { issue.isDownloaded }
        tapId(home, "close_button")

        var reader = open(home)
        HomeHost.settle()
        val resorts = reader.findViewById<ViewPager2>(R.id.resorts_view_pager)
        assertEquals(0, resorts.currentItem)
        assertEquals("LOKALES", selectedTab(reader))
        assertTrue(loaded(shownPage(resorts)).endsWith("pages/page-1.html"))
        resorts.currentItem = 1
        HomeHost.settle()
        assertEquals("SPORT", selectedTab(reader))

        // the drawer lists the sections and opens an article in the articles' pager
        reader.findViewById<View>(R.id.menu_button).performClick()
        PdfHost.frames(reader)
        tapInDrawer(reader, "SPORT")
        tapInDrawer(reader, "Heimsieg im Derby")
        val articles = reader.findViewById<ViewPager2>(R.id.articles_view_pager)
        // "Heimsieg im Derby" sits at position 2 of the articles pager with a file ending in
        // -2-1.html; position 3 then shows -2-2.html.
        assertEquals(2, articles.currentItem)
        loaded(shownPage(articles)).let { assertTrue(it, it.endsWith("-2-1.html")) }
        articles.currentItem = 3
        HomeHost.settle()
        assertTrue(loaded(shownPage(articles)).endsWith("-2-2.html"))

        // a word of the issue finds its article
        reader.findViewById<View>(R.id.menu_button).performClick()
        PdfHost.frames(reader)
        reader.findViewById<TextView>(R.id.search_input).text = "derby"
        // The hit count is awaited because the search results reach the drawer only while the app
        // works.
        await(10000, "hits") { PdfHost.texts(reader.findViewById(R.id.drawer_container)).contains("1 Treffer für „derby“") }
        val found = PdfHost.texts(reader.findViewById(R.id.drawer_container))
        assertTrue(found.toString(), found.containsAll(listOf("1 Treffer für „derby“", "Heimsieg im Derby")))
        reader.onBackPressed()
        HomeHost.settle()

        // the font size set in one article reaches the next and a new start
        HomeHost.tapId(reader, "context_menu_button")
        HomeHost.tap(reader, "A+")
        // A+ sends a setFontSize message with data 3 to the shown article as a script, which
        // lastLoadedUrl reveals while getUrl keeps the page.
        assertTrue(script(shownPage(articles)).contains("\"setFontSize\",\"data\":3"))
        reader.onBackPressed()
        HomeHost.settle()
        articles.currentItem = 4
        HomeHost.settle()
        val size = script(shownPage(articles))
        // Moving to article 4 must send the same size 3 to the newly shown page.
        assertTrue(size, size.contains("\"data\":3"))
        reader.finish()

        val again = AppHost.launch(AppHost.launcher())
        reader = open(again)
        reader.findViewById<View>(R.id.menu_button).performClick()
        PdfHost.frames(reader)
        tapInDrawer(reader, "KULTUR")
        tapInDrawer(reader, "Premiere im Stadttheater")
        val next = reader.findViewById<ViewPager2>(R.id.articles_view_pager)
        // After a new launch, size 3 is sent to the article opened from the KULTUR section, so the
        // setting outlives the reader.
        assertTrue(script(shownPage(next)).contains("\"data\":3"))
    }
}
