/*
 * Callback contract for objects that react when the active Environment2 changes.
 */
package com.obnomex.app.managers

interface EnvironmentListener {
    fun onEnvironmentChanged(env: Environment2)
}
