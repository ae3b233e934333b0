package com.obnomex.app.managers

import kotlinx.coroutines.flow.first

// Suspending body of SnowPlowTrackerManager.findCurrentIssueType
private class IssueTypeLookupContinuation(
    private val manager: SnowPlowTrackerManager
) {
    suspend fun invokeSuspend(): Any? {
        // Suspends until flow.first() completes and returns its result unchanged.
        val flow = manager.preferenceStorage.issueTypeFlow()
        return flow.first()
    }
}
