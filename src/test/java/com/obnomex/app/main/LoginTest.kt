/*
 * Drives the login flow from the navigation drawer. The login entry shows a web view in a dialog,
 * and the test posts messages to the app's JavaScript bridge in place of the page. An unknown
 * session must produce the failure text. A session taken from the login form's answer must produce
 * the signed-in text. A confirmed logout must bring back the login entry. The texts, shown and
 * webView helpers search both the activity's window and each showing dialog, because the page and
 * the messages appear in dialogs.
 */
package com.obnomex.app.main

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.obnomex.app.AppHost
import com.obnomex.app.util.webview.WebMessageBridge
import java.net.HttpURLConnection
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
class LoginTest {
    /** Opens the drawer from the menu button; the drawer's slide needs frames Robolectric does not draw, so it is ended at once. */
    private fun openMenu(activity: Activity) {
        AppHost.click(activity, "Menü")
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        AppHost.idle(500)
    }

    /**
     * Collects texts depth first and skips any view that is not shown, together with all its
     * children, so hidden labels never match.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The activity's window comes first, followed by the decor view of each dialog that is still
     * showing.
     */
    private fun shown(activity: Activity) = (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }).flatMap { texts(it) }

    private fun webView(): WebView? {
        // Searches showing dialogs from newest to oldest and returns the first WebView found depth
        // first, or null when no dialog holds one.
        fun find(v: View): WebView? = if (v is WebView) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        return ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().firstNotNullOfOrNull { find(it.window!!.decorView) }
    }

    @Test
    fun `a login with an unknown session is refused, and the stand-in's user logs in and out`() {
        val epaper = AppHost.firstStart()
        openMenu(epaper)
        AppHost.click(epaper, "Anmelden")
        val web = webView()!!
        assertEquals("http://localhost:8089/sso/login", shadowOf(web).lastLoadedUrl)
        // The object registered under the name appInterface is what the page would call. Calling
        // postMessage here takes the page's place.
        val bridge = shadowOf(web).getJavascriptInterface("appInterface") as WebMessageBridge
        // The message is JSON with a name and data. A session the server does not know must end in
        // the failure text.
        bridge.postMessage("""{"name": "login", "data": "no-such-session"}""")
        AppHost.waitFor { shown(epaper).contains("Anmeldung fehlgeschlagen") }
        assertTrue(shown(epaper).contains("Anmeldung fehlgeschlagen"))

        // the login page's form, sent with the stand-in's user; its answer hands the session to the bridge
        val form = URL("http://localhost:8089/sso/login").openConnection() as HttpURLConnection
        form.requestMethod = "POST"
        form.doOutput = true
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        form.outputStream.use { it.write("user=leser%40example.org&password=lesen123".toByteArray()) }
        // The session is read from the form's answer as the word characters quoted after "data:".
        // The !! fails the test if the answer holds no such match.
        val session = Regex("data: \"(\\w+)\"").find(form.inputStream.reader().readText())!!.groupValues[1]
        bridge.postMessage("""{"name": "login", "data": "$session"}""")
        AppHost.waitFor { shown(epaper).contains("Angemeldet") }
        assertTrue(shown(epaper).contains("Angemeldet"))

        AppHost.click(epaper, "Abmelden")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { shown(epaper).contains("Abgemeldet") }
        assertTrue(shown(epaper).contains("Abgemeldet"))
        // After logout, the drawer must offer the login entry again.
        assertNotNull(AppHost.find(epaper, "Anmelden"))
    }
}
