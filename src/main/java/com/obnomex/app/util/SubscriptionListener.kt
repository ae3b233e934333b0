/*
 * Declares a query and a change callback for subscription state by product id.
 */
package com.obnomex.app.util

interface SubscriptionListener {

    fun isSubscribedTo(productId: String): Boolean

    fun onSubscriptionChanged(productId: String, isSubscribed: Boolean)

}
