/*
 * Assertion variant that `EventSender` serializes with the tag "expectedMax"; its `toString`
 * prints both fields under its own label.
 */
package com.obnomex.app.managers

internal data class ExpectedMaxAssertion(
    override val propertyId: String,
    override val message: String
) : ExpectedAssertion() {
    override fun toString(): String {
        return "AvoAssertMax(propertyId=$propertyId, message=$message)"
    }
}
