/*
 * Assertion variant that `EventSender` serializes with the tag "expectedMin"; its `toString`
 * prints both fields under its own label.
 */
package com.obnomex.app.managers

internal data class ExpectedMinAssertion(
    override val propertyId: String,
    override val message: String
) : ExpectedAssertion() {
    override fun toString(): String {
        return "AvoAssertMin(propertyId=$propertyId, message=$message)"
    }
}
