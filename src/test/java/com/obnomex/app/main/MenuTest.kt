/*
 * Walks the drawer menu end to end under Robolectric. Each info entry must open a dialog web view
 * on the info page at its own anchor. Feedback must start a SENDTO intent with exactly one
 * address. A chosen region must still show after a fresh launch. The breaking-news push switch
 * must add its topic to the subscription on the local server, and remove it again. Finally, a
 * tutorial deep link must show the tutorial dialog with its page.
 */
package com.obnomex.app.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obnomex.app.AppHost
import com.obnomex.p4p.core.App
import java.net.URL
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /** Opens the drawer from the menu button; the drawer's slide needs frames Robolectric does not draw, so it is ended at once. */
    private fun openMenu(activity: Activity) {
        AppHost.click(activity, "Menü")
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        AppHost.idle(500)
    }

    private fun webView(): WebView? {
        fun find(v: View): WebView? = if (v is WebView) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        return ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().firstNotNullOfOrNull { find(it.window!!.decorView) }
    }

    @Test
    fun `the menu opens the app data's web pages, hands out the feedback mail, changes the region, which is kept, and the push topics, and the tutorial link opens the tutorial`() {
        val epaper = AppHost.firstStart()
        openMenu(epaper)
        // Each pair maps a menu label to the anchor its page must end with. The label doubles as
        // the assertion message, so a failure names the entry.
        for ((button, page) in listOf("Impressum" to "#impressum", "Datenschutz" to "#datenschutz", "AGB" to "#agb", "Hilfe" to "#faq", "Newsletter" to "#newsletter")) {
            AppHost.click(epaper, button)
            assertTrue(button, shadowOf(webView()!!).lastLoadedUrl.endsWith("/p4p/pages/info.html$page"))
            // Each dialog is dismissed before the next entry, so webView, which looks at the
            // newest showing dialog first, cannot return the previous page.
            ShadowDialog.getLatestDialog().dismiss()
            AppHost.idle(500)
        }
        AppHost.click(epaper, "Feedback")
        // nextStartedActivity takes the intent that Feedback started. The mail assertions below
        // need it to be non-null.
        val mail = shadowOf(epaper).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // single throws unless EXTRA_EMAIL holds exactly one address.
        assertEquals("readers@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        AppHost.click(epaper, "Einstellungen")
        AppHost.click(epaper, "Meine Region")
        AppHost.click(epaper, "Nord")
        // A fresh launch of the launcher intent shows that the region choice outlives the activity
        // it was made in.
        val again = AppHost.launch(AppHost.launcher())
        assertNotNull(AppHost.find(again, "Nord"))

        // the push switches of the settings change the topics the subscription sends
        openMenu(again)
        AppHost.click(again, "Einstellungen")
        AppHost.click(again, "Push-Mitteilungen")
        AppHost.click(again, "Eilmeldungen")
        // The subscription id is read from the push library's preferences. If it is missing, the
        // URL ends in null and the wait cannot succeed.
        val subscription = App.get().getSharedPreferences("cleverpush", 0).getString("subscriptionId", null)
        val topics = URL("http://localhost:${AppHost.PORT}/cleverpush/subscription/$subscription")
        // The server answers with the subscription's topics as JSON. One tap adds the topic, and
        // the next tap leaves an empty list.
        AppHost.waitFor { topics.readText() == """{"topics":["eilmeldungen"]}""" }
        assertEquals("""{"topics":["eilmeldungen"]}""", topics.readText())
        AppHost.click(again, "Eilmeldungen")
        AppHost.waitFor { topics.readText() == """{"topics":[]}""" }
        assertEquals("""{"topics":[]}""", topics.readText())

        val tutorial = AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://epaper/tutorial?forced=true"))) as FragmentActivity
        // The tutorial dialog sits in a child fragment manager of a top-level fragment, so both
        // levels are searched.
        val shown = tutorial.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<DialogFragment>()
        // single fails unless exactly one TutorialDialogFragment is found.
        val dialog = shown.single { it.javaClass.simpleName == "TutorialDialogFragment" }
        assertTrue(dialog.dialog!!.isShowing)
        // it shows the app data's tutorial page of the e-paper
        val page = shadowOf(dialog.requireView().findViewById<WebView>(R.id.web_view))
        // The dialog's web view gets its URL after the dialog shows, so the test waits for a URL
        // before matching its ending.
        AppHost.waitFor { page.lastLoadedUrl != null }
        assertTrue(page.lastLoadedUrl.orEmpty(), page.lastLoadedUrl.orEmpty().endsWith("/epaper/index.html"))
    }
}
