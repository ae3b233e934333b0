/*
 * Contract for an analytics backend covering screen views, events with attached error maps, and
 * user identification and its reset.
 */
package com.obnomex.app.managers

interface AnalyticsTracker {
    fun trackScreen(string: String)
    fun track(string: String, params: Map<String, *>, errors: List<Map<String, Any?>>)
    fun identify(string: String)
    fun unidentify()
}
