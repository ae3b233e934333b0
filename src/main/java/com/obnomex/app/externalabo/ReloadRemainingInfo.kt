/*
 * Reloads access rights and user subscriptions for one abo concurrently in the caller's scope.
 */
package com.obnomex.app.externalabo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class ReloadRemainingInfo(
    private val externalAbo: ExternalAboSession,
    private val aboId: String
) {

    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        val loadingAccessRights = scope.async { externalAbo.reloadAccessRights(aboId) }
        val loadingSubs = scope.async { externalAbo.reloadUserSubscriptions(aboId) }
        // awaitAll waits for both tasks and throws if either fails; on success the result holds
        // two Unit values.
        return awaitAll(
            loadingAccessRights,
            loadingSubs
        )
    }
}
