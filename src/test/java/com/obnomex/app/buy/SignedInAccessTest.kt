/*
 * Signs a user in from the Merkliste tab and follows the ExternalAboSession the access manager
 * then holds. Its subscriptions and access rights load empty, so issue 11 stays locked. After the
 * test server grants permission P-1001 for the north edition, checkStatus turns VALID and opens
 * group 11's issue but not group 12's. A restored store purchase, posted as an event, reaches the
 * server's purchase list only after the server has confirmed its token.
 */
package com.obnomex.app.buy

import app.groups.ExternalAbo
import app.groups.GooglePlayPurchase
import com.obnomex.app.AppHost
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.tab
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedInAccessTest {
    private fun issue(group: Int) = App.get().currentAppContext.pageConfig.getGroup(group).currentIssue

    @Test
    fun `a signed-in user's subscriptions load with the service token, only a permission held opens its issues, and a purchase reaches the sign-in service once the store confirms it`() {
        val epaper = AppHost.firstStart()
        tab(epaper, "Merkliste")
        AppHost.signIn(epaper)
        val abo = App.get().accessManager.getFirstValidExternalAbo() as ExternalAboSession
        // Both lists arrive after sign-in without being awaited by it; reading them earlier would
        // make the !! below fail on null.
        AppHost.waitFor { abo.userSubscriptions != null && abo.accessRights != null }
        assertEquals(emptyList<Any>(), abo.userSubscriptions!!.subscriptions)
        assertEquals(emptyList<Any>(), abo.accessRights!!.items)
        assertFalse(App.get().accessManager.hasDocAccess(issue(11)))

        // the test gives the user the permission of the north edition at the sign-in service
        val login = AppHost.server!!.login()
        login.grant("P-1001", "epaper-nord")
        // After the grant, checkStatus must report VALID; the access checks below depend on that
        // result.
        assertEquals(ExternalAbo.AboStatus.VALID, abo.checkStatus())
        assertTrue(App.get().accessManager.hasDocAccess(issue(11)))
        assertFalse(App.get().accessManager.hasDocAccess(issue(12)))

        // the store's restored purchase goes to the sign-in service, which takes it only once the store confirms it
        val purchase = GooglePlayPurchase(System.currentTimeMillis(), "GPA.1", "token", "abo.nord.30", null, true)
        EventPoster.post("evPayLibPurchasesRestored", mutableListOf(purchase))
        AppHost.idle(3000)
        // Three seconds of idling give the unconfirmed purchase time to be sent, yet none may
        // arrive at the server.
        assertEquals(0, login.purchases().size)
        login.confirm("token")
        EventPoster.post("evPayLibPurchasesRestored", mutableListOf(purchase))
        AppHost.waitFor { login.purchases().isNotEmpty() }
        assertEquals("P-1001", login.purchases().single()["plenigoid"])
    }
}
