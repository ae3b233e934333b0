/*
 * Fetches the subscriptions of one abo through plenigoService and stores them on the session.
 */
package com.obnomex.app.externalabo

import com.obnomex.app.data.remote.model.UserSubscriptions

class ReloadUserSubscriptions(
    private val externalAbo: ExternalAboSession,
    private val aboId: String
) {

    suspend operator fun invoke() {
        runCatching {
            val response = externalAbo.plenigoService.getSubscriptions(aboId).execute()
            externalAbo.log("reloadUserSubscriptions | response: $response")
            val subscriptions: UserSubscriptions? = response.body()
            externalAbo.log("reloadUserSubscriptions | result: $subscriptions")
            // A null body leaves the stored subscriptions unchanged; any exception is printed and
            // not rethrown.
            if (subscriptions != null) {
                externalAbo.userSubscriptions = subscriptions
            }
        }.onFailure {
            it.printStackTrace()
        }
    }
}
