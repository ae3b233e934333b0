/*
 * View pager whose swiping can be switched off while it stays on screen.
 */
package com.obnomex.app.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.obnomex.util.gui.FixedViewPager

class NPGViewPager(context: Context, attrs: AttributeSet?) : FixedViewPager(context, attrs) {
    private var swipeEnabled = true

    fun setSwipeEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When swiping is disabled, the pager neither intercepts nor handles touches, and the
        // superclass is never consulted. Touches then go to the children or up to the parent.
        return swipeEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return swipeEnabled && super.onTouchEvent(ev)
    }
}
