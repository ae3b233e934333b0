package com.obnomex.app.engine.audio

import android.util.Log
import com.obnomex.p4p.core.App

/**
 * Writes the text to the debug log under the audio tag; by default only in builds with logging
 * enabled.
 */
internal fun String.toLog(enabled: Boolean = App.get()?.appConfig?.isLoggingEnabled == true) {
    if (enabled) {
        Log.d("NPGAudio", this)
    }
}
