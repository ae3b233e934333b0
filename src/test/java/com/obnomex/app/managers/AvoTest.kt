/*
 * Checks that an Avo tracker in the DEV environment logs a minimum-value assertion for an entity
 * with pageNumber 0, yet still passes the event to its destination. The destination is an
 * AnalyticsTracker that records only the strings given to track. Of the two calls, the first holds
 * pageNumber 0 and a null entry, and the second holds pageNumber 1. Together they must give
 * exactly one assertion log and two sent events.
 */
package com.obnomex.app.managers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AvoTest {
    @Test
    fun `an Avo event with a page number below its minimum meets the assertion, and is sent all the same`() {
        val sent = mutableListOf<String>()
        val destination = object : AnalyticsTracker {
            override fun trackScreen(string: String) {}
            override fun track(string: String, params: Map<String, *>, errors: List<Map<String, Any?>>) { sent += string }
            override fun identify(string: String) {}
            override fun unidentify() {}
        }
        Avo(Environment2.DEV, destination).track("epaper_view", emptyMap<String, Any?>(), listOf(Avo.EpaperEntity(pageNumber = 0), null))
        Avo(Environment2.DEV, destination).track("epaper_view", emptyMap<String, Any?>(), listOf(Avo.EpaperEntity(pageNumber = 1)))
        // Only AvoLogger lines that mention AvoAssertMin are counted, so the valid call with
        // pageNumber 1 adds none.
        val asserted = ShadowLog.getLogsForTag("AvoLogger").map { it.msg }.filter { it.contains("AvoAssertMin") }
        assertEquals(listOf("[avo] AvoAssertMin(propertyId=pageNumber, message=pageNumber has a minimum value of 1 but you provided the value 0)"), asserted)
        // Both calls must reach the destination with the same string, the one with pageNumber 0
        // included.
        assertEquals(listOf("iglu:de.npg/epaper_view/jsonschema/1-0-0", "iglu:de.npg/epaper_view/jsonschema/1-0-0"), sent)
    }
}
