/*
 * Checks the access manager under Robolectric: a free issue is locked until bought, then platform
 * items (a single purchase, abos and a print abo, some expired) decide which issues of groups 11,
 * 12 and 13 open, and a print abo without dates opens its group.
 */
package app.access

import com.obnomex.app.AppHost
import com.obnomex.p4p.core.App
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private fun group(id: Int) = App.get().currentAppContext.pageConfig.getGroup(id)

    /**
     * One platform item as JSON; a null date leaves out dStart or dEnd, and LocalDate prints as an
     * ISO date. The abos here pass -1 as issue id.
     */
    private fun item(type: String, product: String, group: Int, issue: Int, from: LocalDate?, to: LocalDate?) =
        """{"sync":true,"type":"$type","subscriptionPeriod":30,"days":30,"pId":"$product","gId":$group,"dId":$issue,"sys":"android"""" +
            (from?.let { ""","dStart":"$it"""" } ?: "") + (to?.let { ""","dEnd":"$it"""" } ?: "") + "}"

    @Test
    fun `a free issue opens with nothing bought, and purchases, abos, print abos and their expiry decide the rest`() {
        // Passes consent and onboarding as a new user; group() reads the page config of the app
        // context this sets up.
        AppHost.firstStart()
        val access = App.get().accessManager
        val free = group(11).issues.first { issue -> issue.products.any { it.productId.startsWith("freeIssue.") } }
        val paid = group(11).issues.first { issue -> issue.products.isNotEmpty() && issue.products.none { it.productId.startsWith("freeIssue.") } }
        assertFalse(access.hasDocAccess(free))
        access.purchase(free.products.first { it.productId.startsWith("freeIssue.") }, free)
        // The purchase completes in the background; waitFor polls up to 10 s, and the next assert
        // fails if it never did.
        AppHost.waitFor { access.hasDocAccess(free) }
        assertTrue(access.hasDocAccess(free))
        assertFalse(access.hasDocAccess(paid))

        val today = LocalDate.now()
        val builder = access.accessModel.createModelBuilder()
        access.addPlatformItems(builder, JSONArray("[" + listOf(
            item("single", "nord.pdf", 11, paid.id, today.minusDays(1), today),
            item("abo", "abo.sued.30", 12, -1, today.minusDays(5), today.plusDays(25)),
            item("abo", "abo.stadt.30", 13, -1, today.minusDays(40), today.minusDays(10)),
            item("printAbo", "PrintAbo.stadt", 13, -1, null, today.minusDays(1)),
        ).joinToString() + "]"))
        access.setAccessModel(builder.build(), true)
        // The single item ends today and still opens the issue, so an end date of today counts.
        assertTrue(access.hasDocAccess(paid))
        // Any other issue of group 11 stays locked: the single item names only paid.id.
        assertFalse(access.hasDocAccess(group(11).issues.first { it.id != paid.id && it.id != free.id }))
        assertTrue(access.hasDocAccess(group(12).currentIssue))
        // Group 13's abo ended ten days ago and its print abo yesterday, so neither opens it.
        assertFalse(access.hasDocAccess(group(13).currentIssue))
        assertFalse(access.hasSpecGroupAccess(13))

        val renewed = access.accessModel.createModelBuilder()
        // The same print abo with neither dStart nor dEnd, built into a fresh model, opens group
        // 13 again.
        access.addPlatformItems(renewed, JSONArray("[" + item("printAbo", "PrintAbo.stadt", 13, -1, null, null) + "]"))
        access.setAccessModel(renewed.build(), true)
        assertTrue(access.hasDocAccess(group(13).issues.last()))
    }
}
