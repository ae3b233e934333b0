package com.obnomex.app.managers

import kotlinx.coroutines.o2.j

// Suspending body of SnowPlowTrackerManager.findCurrentIssueType
private class IssueTypeLookupContinuation(
    private val manager: SnowPlowTrackerManager
) {
    suspend fun invokeSuspend(): Any? {
        // Suspends until flow.j() completes and returns its result unchanged.
        val flow = manager.preferenceStorage.issueTypeFlow()
        return flow.j()
    }
}
