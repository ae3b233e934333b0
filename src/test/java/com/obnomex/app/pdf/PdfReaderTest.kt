/*
 * A single Robolectric test runs through an opened free issue. It fills crossword cells on the
 * title page, and it checks the advert at pager place 1 and its region targeting. It then jumps to
 * a page through the thumbnail dialog, shares that page, opens an article by tapping it, and
 * renders a page file through the render service. Pager places differ from raw page indices, since
 * the advert takes a place but has no raw page. PdfHost holds shared helpers: finding and opening
 * the free issue, synthetic taps, frame pumping, and walking view trees for views and texts.
 */
package com.obnomex.app.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.groups.Issue
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.obnomex.app.AppHost
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.pdf.PdfPageRenderService
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.crossword.CrosswordController
import com.obnomex.pdf.engine.PdfPageFragment
import java.io.File
import java.util.concurrent.TimeUnit
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PdfReaderTest {
    @Test
    fun `an issue opened from the home turns its pages, a thumbnail tap jumps to its page, share hands out the page, a tap on an article opens it, the render service draws a page`() {
        val reader = PdfHost.openFreeIssue()
        val pager = reader.findViewById<ViewPager>(R.id.view_pager)
        // currRawPageIdx[0] holds the raw PDF page index of the shown page, starting at 0.
        assertEquals(0, reader.currRawPageIdx[0])
        // the title page's crossword: a tap on its first cell puts the input there, typed letters fill the row
        PdfHost.frames(reader)
        val title = (reader.adapter.currentFragment as PdfPageFragment).pdfView
        // This needs crossword info for raw page 0 with exactly one spec; the first row of its
        // cells is used.
        val cells = CrosswordController.getInstance().getPageInfo(0)!!.specs.single().cells[0]
        // The cell centres are in page space, so the view's private offsets, read by reflection,
        // are added to get view coordinates for the tap.
        PdfHost.tap(title, ReflectionHelpers.getField<Float>(title, "offsetX") + cells[0].scaledCenterX(), ReflectionHelpers.getField<Float>(title, "offsetY") + cells[0].scaledCenterY())
        // The input is the only EditText in the tree under the page view's parent.
        val input = PdfHost.views(title.parent as View).filterIsInstance<EditText>().single()
        input.append("k")
        AppHost.idle()
        // Idling between the letters lets the input move to the next cell before the second letter
        // arrives.
        input.append("u")
        AppHost.idle()
        // The typed lower-case letters are stored upper case in the first two of the row's four
        // cells, and the other two stay empty.
        assertEquals(listOf("K", "U", null, null), cells.map { it.getContent() })
        // the second place of the pager is the advert after the title page, asked for with the place's targeting
        pager.currentItem = 1
        AppHost.idle()
        // Exactly one ad view must be inside the pager when the advert place is shown.
        val ad = PdfHost.views(pager).filterIsInstance<AdManagerAdView>().single()
        // The built request is read reflectively from the ad view, and its custom targeting must
        // give region nord.
        assertEquals("nord", ReflectionHelpers.getField<AdManagerAdRequest>(ad, "request").customTargeting.getString("region"))
        assertNotNull(AppHost.find(reader, "Anzeige"))
        pager.currentItem = 2
        AppHost.idle()
        // Pager place 2 shows raw page 1, because the advert fills place 1.
        assertEquals(1, reader.currRawPageIdx[0])

        AppHost.click(reader, "Seiten")
        // The thumbnail dialog is found by its fragment tag, and !! fails if it did not open.
        val thumbs = (reader as FragmentActivity).supportFragmentManager.findFragmentByTag("pages_dialog")!!
        val list = thumbs.requireView().findViewById<RecyclerView>(R.id.thumbs_list)
        // Scrolling first binds a view holder at position 3, since
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        list.scrollToPosition(3)
        AppHost.idle()
        val thumb = list.findViewHolderForAdapterPosition(3)!!.itemView
        // The thumbnail at position 3 shows the printed page number 4 and its section.
        assertEquals(listOf("4", "Kultur"), PdfHost.texts(thumb))
        thumb.performClick()
        AppHost.idle()
        assertEquals(3, reader.currRawPageIdx[0])
        // Choosing a thumbnail also closes the dialog.
        assertNull(reader.supportFragmentManager.findFragmentByTag("pages_dialog"))

        // the shared picture is named by the page's place in the file
        AppHost.click(reader, "Teilen")
        // Unlike the article's share, this share starts the send intent directly with no chooser
        // around it.
        val share = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Eine Seite aus"))
        // The image is named after the raw index 3, not after the printed number 4.
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.toString().endsWith("/Seite_3.jpg"))

        // a tap on the page's first article opens it in the article view
        val page = (reader.adapter.currentFragment as PdfPageFragment).pdfView
        // After the thumbnail jump the current fragment shows raw page 3, and the frames lay it
        // out before the tap.
        PdfHost.frames(reader)
        // The tap lands at the horizontal centre, 15 % of the height down, where the page's first
        // article lies.
        PdfHost.tap(page, page.width / 2f, page.height * 0.15f)
        val article = AppHost.follow(reader)
        assertTrue(article is NPGPdfArticleViewActivity)
        // The article view receives the issue id followed by 31 as the selected article id.
        assertEquals("${PdfHost.freeIssue().id}31", article.intent.getStringExtra("pdfSelectedArticleId"))

        // the page render service draws a page of the issue's file into a picture
        val picture = File(App.get().cacheDir, "page.jpg")
        // The service is built directly with a render intent that carries the issue's PDF path,
        // the output path, raw page 3 and a width of 300 px; startCommand(0, 1) calls
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(PdfPageRenderService::class.java, Intent("com.obnomex.pdfPageRenderService.RENDER_PAGE")
            .putExtra("dirPath", File(PdfHost.freeIssue().download.directory, "${PdfHost.freeIssue().id}.pdf").path)
            .putExtra("coverFile", picture.path).putExtra("rawPageIndex", 3).putExtra("imageWidth", 300)).create().startCommand(0, 1)
        // The picture is written after the start call returns, so the test polls until the file
        // has content.
        AppHost.waitFor { picture.length() > 0 }
        assertTrue(picture.length() > 0)
    }

}

/** Opens a free PDF issue as the e-paper home does: its download through the app's own code, then the open action. */
object PdfHost {
    /**
     * Picks the first PDF document sold through a product whose id starts with freeIssue. and that
     * also passes the filter; by default the filter excludes issues with hasPpd. first throws if
     * nothing matches.
     */
    fun freeIssue(also: (Issue) -> Boolean = { !it.hasPpd }): Issue = App.get().currentAppContext.pageConfig.allDocuments
        .first { it.type == "pdf" && it.products.any { p -> p.productId.startsWith("freeIssue.") } && also(it) }

    /**
     * The default home is evaluated per call, so each call without an argument starts the app from
     * scratch.
     */
    fun openFreeIssue(home: P4PBaseActivity = AppHost.firstStart() as P4PBaseActivity): PdfReaderActivity {
        val issue = freeIssue()
        App.get().issueOpener.downloadIssue(issue, Any())
        // Opening waits until the download has finished, for up to 20 s.
        AppHost.waitFor(20000) { issue.isDownloaded }
        App.get().issueOpener.openIssue(home, issue, -1, false, Any(), null)
        AppHost.idle()
        // The cast fails the test if the open action started anything but the PDF reader.
        return AppHost.follow(home) as PdfReaderActivity
    }

    /** A tap, and the wait after it for a second tap that does not come. */
    fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up come 50 ms apart at the same point, which is short enough to count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Advancing the looper by a second runs out the double-tap timeout, so the single tap is
        // handled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        AppHost.idle()
    }

    /** Draws the screen for a second of frames, which runs the views' scroll animations (a drawer opening). */
    fun frames(activity: Activity) {
        val view = activity.window.decorView
        // createBitmap throws for a zero width or height, so the activity's window must already be
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // 60 frames of 16 ms each come to 960 ms, near one second at 60 frames per second.
        repeat(60) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            view.draw(Canvas(bitmap))
        }
        AppHost.idle()
    }

    /** Clicks the list row holding the given text. */
    fun clickRow(activity: Activity, text: String) {
        var view: View = AppHost.find(activity, text) ?: throw AssertionError("no \"$text\"")
        // Climbs from the text view to the nearest ancestor with a click listener; if none is
        // found before the view root, the cast to View throws.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppHost.idle()
    }

    /**
     * Returns the view followed by all its descendants in depth-first order, hidden ones included.
     */
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Unlike views, this skips every subtree that is not shown and drops blank texts; EditTexts
     * count, since they are TextViews.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
