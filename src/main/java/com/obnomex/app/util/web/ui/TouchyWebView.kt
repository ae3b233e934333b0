/*
 * WebView that decides, on each touch event, whether its parents may take over the gesture. Mostly
 * vertical movement lets a parent intercept; anything else keeps the gesture in the WebView.
 */
package com.obnomex.app.util.web.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

class TouchyWebView  : WebView {

    private var lastAxisX = 0f
    private var lastAxisY = 0f

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val axisX = it.getAxisValue(MotionEvent.AXIS_X)
            val axisY = it.getAxisValue(MotionEvent.AXIS_Y)
            val absX = Math.abs(axisX - lastAxisX)
            val absY = Math.abs(axisY - lastAxisY)

            // From (100,200) to (101,210): absY is 10 and absX is 1, so the parent may intercept.
            if (absY > 3 && absX < 3) {
                requestDisallowInterceptTouchEvent(false)
            } else {
                requestDisallowInterceptTouchEvent(true)
            }
            // Saved for the next event; the first event is measured from (0,0).
            lastAxisX = it.getAxisValue(MotionEvent.AXIS_X);
            lastAxisY = it.getAxisValue(MotionEvent.AXIS_Y)
        }
        return super.onTouchEvent(event);
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

    }

}
