/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.obnomex.app.managers

class AvoException(message: String) : RuntimeException(message)
