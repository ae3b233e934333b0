/*
 * Models Gson-parsed subscriptions and flattens their product items into one list and a
 * comma-joined string of access-right ids.
 */
package com.obnomex.app.data.remote.model

import com.google.gson.annotations.SerializedName
import com.obnomex.app.managers.Avo

data class UserSubscriptions(@SerializedName("items") val subscriptions: List<Subscription>? = emptyList()) {

    data class Subscription(
        val subscriptionId: Long,
        val items: List<Avo.Products>? = emptyList()
    )

    private fun parseProductString() = getAllItems().mapNotNull { it.accessRightUniqueId }.joinToString()

    /**
     * Null subscription or item lists are skipped, so missing data gives an empty list.
     */
    fun getAllItems() = subscriptions?.mapNotNull { it.items }?.flatten() ?: emptyList()

    val productString: String
        get() = parseProductString()
}
