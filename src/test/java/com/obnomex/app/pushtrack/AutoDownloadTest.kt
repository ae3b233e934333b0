/*
 * A Robolectric test sends one download push naming a free and a paid issue of group 11, first
 * with auto-download off and then with it on. With the setting off, no unique work named
 * AutoDownloadWorker may be enqueued and nothing is downloaded. The test then switches the setting
 * on in the menu's settings, downloads the free issue through the purchase flow and deletes it
 * again in the archive. After joining Wi-Fi, it pushes again and waits for the worker to succeed.
 * Finally it reads both issues from the catalogue loaded after the push: only the free one may be
 * on disk.
 */
package com.obnomex.app.pushtrack

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.await
import com.obnomex.app.home.HomeHost.day
import com.obnomex.app.home.HomeHost.tap
import com.obnomex.app.home.HomeHost.tapId
import com.obnomex.app.managers.FirebaseMessagingServiceProxy
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AutoDownloadTest {
    /**
     * get() blocks until WorkManager answers and returns the infos of every work enqueued under
     * that unique name.
     */
    private fun work() = WorkManager.getInstance(App.get()).getWorkInfosForUniqueWork("AutoDownloadWorker").get()

    @Test
    fun `a download push with auto-download off enqueues nothing, with it on the worker downloads the issues it names that the user may read`() {
        val epaper = AppHost.firstStart()
        // The issue set is the PDF documents of group 11.
        val issues = App.get().currentAppContext.pageConfig.allDocuments.filter { it.groupId == 11 && it.type == "pdf" }
        // Finds the issue whose release date, taken in Berlin time, is the given number of days
        // back; first throws if there is none.
        fun on(daysAgo: Long) = issues.first { it.releaseDate.toInstant().atZone(java.time.ZoneId.of("Europe/Berlin")).toLocalDate() == day(daysAgo) }
        val free = on(1)
        val paid = on(0)
        val service = Robolectric.buildService(FirebaseMessagingServiceProxy::class.java).create().get()
        // The action data is a JSON string asking to download both issue ids.
        val push = RemoteMessage.Builder("channel@fcm.googleapis.com")
            .addData("action", """{"download": {"pdfDocumentIds": [${free.id}, ${paid.id}]}}""").build()

        service.onMessageReceived(push)
        AppHost.idle(3000)
        // With auto-download off, the push must leave no work behind, even after three seconds of
        // idling.
        assertTrue(work().isEmpty())
        assertFalse(free.isDownloaded)

        // the menu's settings switch it on
        AppHost.click(epaper, "Menü")
        // The drawer is opened without animation, so the settings entry can be clicked right after
        // a short idle.
        epaper.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        AppHost.idle(500)
        AppHost.click(epaper, "Einstellungen")
        // The switch row is set pressed before its click, as it would be under a finger.
        AppHost.find(epaper, "Neueste Ausgabe automatisch laden")!!.apply { isPressed = true }.performClick()
        AppHost.idle()
        // The setting must read as on right after the click.
        assertTrue(App.get().downloadPolicy.isAutoDownloadEnabled)
        epaper.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
        // the free issue is asked for as the buy flow asks for it, which loads it; the archive's delete mode removes it again
        App.get().accessManager.purchase(free.products.first { it.productId.startsWith("freeIssue.") }, free)
        // The purchase call for the free product must download the issue within 20 s.
        await(20000, "download") { free.isDownloaded }
        tapId(epaper, "fragment_archive")
        tapId(epaper, "delete_mode_button")
        tap(epaper, "Alle entfernen")
        tap(epaper, "Entfernen")
        // The wait ends only when the issue's directory is gone, so any file found later comes
        // from the worker.
        await(5000, "removal") { !free.download.directory.exists() }

        // the worker waits for an unmetered network: the device joins its Wi-Fi
        shadowOf(App.get().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The same push is sent again, now with auto-download on and the Wi-Fi network active.
        service.onMessageReceived(push)
        // singleOrNull gives null unless exactly one work entry exists, so the wait also needs the
        // unique work to be single.
        await(30000, "auto-download") { work().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        // the push's refresh loaded the catalogue anew: its issues are the ones the worker downloaded
        val loaded = App.get().currentAppContext.pageConfig
        // The issues are looked up again by id in the catalogue loaded now, not through the
        // objects taken before.
        assertTrue(loaded.getDocument(free.id).isDownloaded)
        assertTrue(java.io.File(loaded.getDocument(free.id).download.directory, "${free.id}.pdf").isFile)
        // The paid issue, named in the same push, must stay undownloaded.
        assertFalse(loaded.getDocument(paid.id).isDownloaded)
    }
}
