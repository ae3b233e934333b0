/*
 * Writes each message to Android's debug log under one fixed tag.
 */
package com.obnomex.app.managers

import android.util.Log

internal val LogFunction: (String) -> Unit = { message: String -> Log.d("AvoLogger", message) }
