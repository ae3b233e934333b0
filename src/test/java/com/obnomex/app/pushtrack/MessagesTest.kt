package com.obnomex.app.pushtrack

import android.util.Base64
import android.webkit.WebView
import android.widget.TextView
import app.groups.VersionGate
import com.obnomex.app.AppHost
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /** The hello messages shown so far, as their web views show them (the dialog loads them base64). */
    private fun hellosShown() = ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView?.findViewById<WebView>(R.id.HelloMessageDialog_HelloWebView) }
        .map { String(Base64.decode(shadowOf(it).lastLoadData.data, Base64.DEFAULT)) }

    /** The in-app messages shown so far, as their dialogs' text views show them. */
    private fun inAppShown() = ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView?.findViewById<TextView>(R.id.InAppMsgTextView) }
        .map { it.text.toString() }

    @Test
    fun `the platform's hello and in-app messages show once after the start and not on the next, a version below the minimum needs the update`() {
        AppHost.firstStart()
        AppHost.waitFor { hellosShown().size == 1 && inAppShown().size == 1 }
        assertEquals(1, hellosShown().size)
        assertTrue(inAppShown().toString(), inAppShown().single().startsWith("Neu in der App"))
        // shown means confirmed: the feed hands the device no message on the next fetch, and none shows again
        App.get().currentAppContext.settings.inAppMessage.fetchMessages()
        AppHost.idle()
        assertEquals(1, inAppShown().size)
        assertTrue(hellosShown().single(), hellosShown().single().contains("Welcome to the Rundschau"))
        AppHost.launch(AppHost.launcher())
        assertEquals(1, hellosShown().size)
        val settings = App.get().currentAppContext.settings
        assertFalse(VersionGate(settings).isUpdateRequired(App.get().appConfig.appVersion))
        assertTrue(VersionGate(settings).isUpdateRequired("0.9"))
    }
}
