package com.obnomex.app.buy

import android.webkit.WebView
import app.web.LinkWebViewClient
import com.obnomex.app.AppHost
import com.obnomex.p4p.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private fun group(id: Int) = App.get().currentAppContext.pageConfig.getGroup(id)

    @Test
    fun `the buy link opens the buy dialog, the coupon link redeems the coupon once`() {
        val epaper = AppHost.firstStart()
        val web = WebView(epaper)
        // A true result from shouldOverrideUrlLoading means the client handles the link itself
        // instead of letting the web view load it.
        assertTrue(LinkWebViewClient().shouldOverrideUrlLoading(web, "obnomex://engine/buy/12/abo.sued.30"))
        AppHost.idle()
        assertNotNull(AppHost.find(epaper, "E-Paper im Monatsabo"))
        assertFalse(App.get().accessManager.hasGroupAccess(12, null))
        assertTrue(LinkWebViewClient().shouldOverrideUrlLoading(web, "obnomex://engine/redeem/SUED-MONAT"))
        AppHost.waitFor { AppHost.find(epaper, "Ihr Gutschein wurde erfolgreich eingelöst.") != null }
        assertNotNull(AppHost.find(epaper, "Ihr Gutschein wurde erfolgreich eingelöst."))
        assertTrue(App.get().accessManager.hasGroupAccess(12, null))
        assertTrue(App.get().accessManager.hasDocAccess(group(12).currentIssue))
        // redeemCoupon returns an object whose status is polled; the test only checks that it
        // reaches 2 for a code already used.
        val again = App.get().accessManager.redeemCoupon("SUED-MONAT")
        AppHost.waitFor { again.status == 2 }
        assertEquals(2, again.status)
    }
}
