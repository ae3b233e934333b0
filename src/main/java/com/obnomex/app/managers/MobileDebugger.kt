/*
 * Forwards debugging calls to whatever object is stored in `debugger`, using reflection alone, so
 * no compile-time type is needed. Every call looks up a method by name and exact parameter types
 * and then invokes it. When `debugger` is null, the safe calls skip everything silently. When the
 * lookup or invocation throws, a fixed error line is logged and the call returns normally, or
 * `false` for `isEnabled`.
 */
package com.obnomex.app.managers

import android.util.Log

object MobileDebugger {
    var debugger: Any? = null

    val isEnabled: Boolean
        get() = try {
            // This is true only when the invoked method returns exactly `Boolean` true. A null
            // `debugger` yields null, which compares as false without logging anything.
            debugger?.javaClass?.getMethod(
                "isEnabled"
            )?.invoke(debugger) == true
        } catch (e: Exception) {
            Log.e(
                "Avo",
                "Mobile debugger does not have expected interface, consider updating it to the latest version."
            )
            false
        }

    fun publish(
        eventName: String,
        eventHash: String,
        properties: List<*>,
        userProperties: List<*>,
        tags: List<*>
    ) {
        try {
            // The signature must match exactly, including the boxed `java.lang.Long` for the
            // timestamp; a primitive `long` parameter would not be found.
            debugger?.javaClass?.getMethod(
                "publishEvent",
                String::class.java,
                java.lang.Long::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                List::class.java
            )?.invoke(
                debugger,
                eventName,
                System.currentTimeMillis(),
                eventHash,
                properties,
                userProperties,
                tags
            )
        } catch (e: Exception) {
            Log.e(
                "Avo",
                "Mobile debugger does not have expected interface, consider updating it to the latest version."
            )
        }
    }

    fun setSchemaId(schemaId: String) {
        try {
            // A missing method, or one taking a different parameter type, ends in the catch below.
            debugger?.javaClass?.getMethod("setSchemaId", String::class.java)
                ?.invoke(debugger, schemaId)
        } catch (e: Exception) {
            Log.e(
                "Avo",
                "Mobile debugger does not have expected interface, consider updating it to the latest version."
            )
        }
    }
}
