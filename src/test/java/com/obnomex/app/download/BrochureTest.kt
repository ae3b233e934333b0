/*
 * Follows a brochure from the home's web widget to an offline copy, playing each page's script by
 * hand. The widget's page is fetched and its openDocumentViewer call is parsed; calling the bridge
 * with those values starts WISWebDocumentActivity on the parsed url. That page's fetch url yields
 * the metadata passed to downloadDocument, which fills a folder under ProductBase's base
 * directory. With every network disconnected, offlineDocumentForIdentifier must answer the page
 * with a javascript: call naming the downloaded page file.
 */
package com.obnomex.app.download

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.WebView
import app.document.launcher.ProductBase
import app.document.viewer.DocumentBrowser
import app.document.viewer.DocumentViewer
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost
import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity
import java.io.File
import java.net.URL
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pages' scripts are played by the test: it reads each page and makes the call its link or button makes. */
@RunWith(RobolectricTestRunner::class)
class BrochureTest {
    @Test
    fun `a brochure of the home opens, is downloaded and is handed to its page offline`() {
        val home = AppHost.firstStart()
        val widget = HomeHost.view(home, "web_view") as WebView
        val widgetUrl = shadowOf(widget).lastLoadedUrl
        assertTrue(widgetUrl, widgetUrl.contains("region=rundschau-stadt"))
        // For a page holding openDocumentViewer('u', 5, 7), link[1] is "u", link[2] is "5" and
        // link[3] is "7". The same indices feed the download's number argument and the folder name
        // below.
        val link = Regex("openDocumentViewer\\('([^']+)', (\\d+), (\\d+)\\)").find(URL(widgetUrl).readText())!!.groupValues
        (shadowOf(widget).getJavascriptInterface("SollazoWebInterface") as DocumentViewer.ViewerJsBridge)
            .openDocumentViewer(link[1], link[2].toInt(), link[3].toInt())
        val viewer = AppHost.follow(home)
        assertTrue(viewer is WISWebDocumentActivity)
        val web = viewer.findViewById<WebView>(R.id.wvBrochureView)
        assertEquals(link[1], shadowOf(web).lastLoadedUrl)

        val bridge = shadowOf(web).getJavascriptInterface("SollazoWebInterface") as DocumentBrowser.JsBridge
        val meta = URL(Regex("fetch\\('([^']+)'").find(URL(link[1]).readText())!!.groupValues[1]).readText()
        bridge.downloadDocument(meta, link[2].toInt())
        val dir = File(ProductBase.getBaseDirectory(viewer, 2), link[3])
        HomeHost.await(15000, "brochure pages") { File(dir, "Pages/1.jpg").length() > 0 }
        assertTrue(File(dir, "index.html").isFile)

        val connectivity = viewer.getSystemService(ConnectivityManager::class.java)
        // Every network the connectivity manager reports is set to disconnected, so the offline
        // answer cannot come from the network.
        connectivity.allNetworkInfo.forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }
        bridge.offlineDocumentForIdentifier(link[3].toInt(), link[2].toInt())
        HomeHost.settle()
        val script = shadowOf(web).lastLoadedUrl
        assertTrue(script, script.startsWith("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier({") && script.contains("\"fileName\":\"1.jpg\""))
    }
}
