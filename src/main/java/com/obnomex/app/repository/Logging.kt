package com.obnomex.app.repository

import android.util.Log

/**
 * The tag the repositories log under: the simple name of the logging class.
 */
internal val Any.logTag: String
    get() = javaClass.simpleName

/**
 * Logs the message at debug level under the class's tag.
 */
internal inline fun Any.d(message: () -> String) {
    Log.d(logTag, message())
}
