/*
 * Linear layout whose interception of child touch events can be switched on or off at run time.
 */
package com.obnomex.app.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.LinearLayoutCompat

class NPGLinearLayoutCompat : LinearLayoutCompat {
    private var interceptEnabled = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        // By default this returns true for every event, so children never get the gesture. Passing
        // false to setInterceptEnabled lets touches reach the children.
        return interceptEnabled
    }

    fun setInterceptEnabled(enabled: Boolean) {
        interceptEnabled = enabled
    }
}
