package com.obnomex.app.util.web.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * NPGWebView that takes part in nested scrolling like NestedWebView, so a collapsing toolbar, a
 * bottom sheet or a SwipeRefreshLayout around it moves with the page. setNestedScrollingEnabled(false)
 * turns that off.
 */
open class NPGNestedWebView : NPGWebView {

    private val nestedScroll = NestedScrollTouch(this)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        nestedScroll.onTouchEvent(event) { super.onTouchEvent(it) }
}
