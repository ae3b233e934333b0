/*
 * Checks that a locked issue's buy dialog gives no access unless a purchase passes the app's
 * check. One listener records the names of the pay library's events. The test registers the
 * failure event first, then the success event, so both outcomes land in one list. An unpaid
 * "Kaufen" must post one failure. The test then plays the store: it sets the product's store
 * details by reflection, starts a purchase through the access manager and hands BillingHelper a
 * purchase whose signature the check refuses.
 */
package com.obnomex.app.buy

import android.os.Looper
import android.view.View
import app.groups.AboProduct
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.obnomex.app.AppHost
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.paylib.PayProvider
import com.obnomex.paylib.SkuItem
import com.obnomex.paylib.billing.BillingHelper
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BuyTest {
    private val events = mutableListOf<String>()

    /** Held here: the app's event queue holds its listeners weakly. */
    private val listener = EventListener { event, _ -> events += event; true }

    private fun listen(vararg names: String) = names.forEach { EventPoster.register(it, listener) }

    /**
     * Looks up a group by id in the current app context's page configuration.
     */
    private fun group(id: Int) = App.get().currentAppContext.pageConfig.getGroup(id)

    @Test
    fun `a locked issue opens the buy dialog with the app data's options, and unpaid, or paid with a signature the check refuses, it stays locked`() {
        val epaper = AppHost.firstStart()
        listen("evPayLibPurchaseFailed")
        val issue = group(13).currentIssue
        assertFalse(App.get().accessManager.hasDocAccess(issue))
        epaper.findViewById<View>(R.id.issue_button).performClick()
        AppHost.idle()
        assertNotNull(AppHost.find(epaper, "E-Paper im Monatsabo"))
        // the dialog's sheet opens expanded, on the screen
        val sheet = AppHost.find(epaper, "E-Paper im Monatsabo")!!.rootView.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // A sheet whose top lies above the root view's bottom edge is expanded on screen.
        assertTrue(sheet.top < sheet.rootView.height)
        // without a subscription held at the sign-in service, the dialog offers the sign-in
        assertNotNull(AppHost.find(epaper, "Schon Abonnent?"))
        AppHost.click(epaper, "Kaufen")
        // The unpaid attempt posts exactly one failure and no other recorded event.
        assertEquals(listOf("evPayLibPurchaseFailed"), events)
        assertFalse(App.get().accessManager.hasDocAccess(issue))
        events.clear()
        // From here, a granted purchase would also show up as a success event in the list.
        listen("evPayLibPurchaseSuccess")
        val product = group(11).getProduct("abo.nord.30")
        // the test plays the store: the product's details, then a paid purchase with a signature
        AboProduct::class.java.getDeclaredField("skuDetails").apply { isAccessible = true }.set(product, SkuItem("abo.nord.30", 1, true))
        // A non-null result means the purchase was started for the product and the group's current
        // issue.
        assertNotNull(App.get().accessManager.purchase(product, group(11).currentIssue))
        AppHost.idle()
        val paid = Purchase("""{"orderId":"GPA.1","productId":"abo.nord.30","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"token"}""", "c2lnbmF0dXJl")
        (PayProvider.getInstance() as BillingHelper).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(paid))
        // the store's answer is told half a second later, on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The list was cleared earlier, so this is a new failure from the refused signature, with
        // no success event.
        assertEquals(listOf("evPayLibPurchaseFailed"), events)
        // Refused, the purchase gives no access to the group.
        assertFalse(App.get().accessManager.hasGroupAccess(11, null))
    }
}
