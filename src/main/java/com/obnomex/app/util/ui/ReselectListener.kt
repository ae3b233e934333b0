package com.obnomex.app.util.ui

import android.os.Bundle

/**
 * Basic Bundle Listener
 */
interface ReselectListener {
    /**
     * The bundle may be null, so implementations must handle that.
     */
    fun onReselected(bundle: Bundle?)
}
