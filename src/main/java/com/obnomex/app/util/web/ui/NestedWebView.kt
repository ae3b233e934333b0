package com.obnomex.app.util.web.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * WebView that takes part in nested scrolling, so a collapsing toolbar or a SwipeRefreshLayout
 * around it moves with the page. setNestedScrollingEnabled(false) turns that off.
 */
open class NestedWebView : WebView {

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

/**
 * Touch handling of a nested-scrolling WebView: vertical moves are offered to the nested
 * scrolling parent before the page scrolls (the parent may take part of them, e.g. to collapse a
 * toolbar), and what the page cannot scroll goes to the parent afterwards. The event handed to the
 * WebView is shifted by what the parent moved, so the page does not jump.
 */
internal class NestedScrollTouch(private val view: View) {
    private val consumed = IntArray(2)
    private val offset = IntArray(2)
    private var lastY = 0
    private var nestedOffsetY = 0

    fun onTouchEvent(event: MotionEvent, superOnTouchEvent: (MotionEvent) -> Boolean): Boolean {
        val shifted = MotionEvent.obtain(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        shifted.offsetLocation(0f, nestedOffsetY.toFloat())
        val y = event.y.toInt()
        val handled: Boolean
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                view.startNestedScroll(View.SCROLL_AXIS_VERTICAL)
                handled = superOnTouchEvent(shifted)
            }
            MotionEvent.ACTION_MOVE -> {
                offset[1] = 0
                var dy = lastY - y
                if (view.dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1]
                    shifted.offsetLocation(0f, -offset[1].toFloat())
                    nestedOffsetY += offset[1]
                }
                lastY = y - offset[1]
                val oldScrollY = view.scrollY
                handled = superOnTouchEvent(shifted)
                val scrolled = view.scrollY - oldScrollY
                if (view.dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)) {
                    nestedOffsetY += offset[1]
                    lastY -= offset[1]
                }
            }
            else -> {
                view.stopNestedScroll()
                handled = superOnTouchEvent(shifted)
            }
        }
        shifted.recycle()
        return handled
    }
}
