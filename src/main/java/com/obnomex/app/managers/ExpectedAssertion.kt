/*
 * Sealed base for assertions sent with events; each one carries a property id and a message.
 */
package com.obnomex.app.managers

internal sealed class ExpectedAssertion {
    abstract val propertyId: String
    abstract val message: String
}
