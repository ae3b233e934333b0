/*
 * Smooth scroller that brings the target item to the top of the list.
 */
package com.obnomex.app.epaper.drawerui

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

internal class ResortSmoothScroller(
        context: Context
    ) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference() = SNAP_TO_START

    /**
     * At 160 dpi this gives 0.5 ms per pixel.
     */
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 80f / displayMetrics.densityDpi
}
