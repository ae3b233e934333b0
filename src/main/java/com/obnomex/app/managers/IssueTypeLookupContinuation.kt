package com.obnomex.app.managers

import kotlinx.coroutines.flow.first

// Suspending body of AnalyticsTracker2.findCurrentIssueType
private class IssueTypeLookupContinuation(
    private val manager: AnalyticsTracker2
) {
    suspend fun invokeSuspend(): Any? {
        // Suspends until flow.first() completes and returns its result unchanged.
        val flow = manager.preferenceStorage.observeIssuesType()
        return flow.first()
    }
}
