/*
 * Splits dismissal of this AlertDialog into two steps so an exit transition can play first. While
 * the dialog is showing, dismiss() only notifies the DismissListener. That listener is expected to
 * start a transition with this dialog as its TransitionListener, and onTransitionEnd then posts
 * the real dismiss to the main thread 50 ms later. Window attachment is tracked so that no dismiss
 * is scheduled after detachment and a pending one is cancelled.
 */
package com.obnomex.app.util.animdialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.transition.Transition

class AnimatedDialog(
    context: Context,
    themeResId: Int
) : AlertDialog(context, themeResId), Transition.TransitionListener {

    interface DismissListener {
        fun onDismissRequested()
    }

    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private var dismissRunnable: Runnable? = null

    private var attachedToWindow: Boolean = false

    private var dismissListener: DismissListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A fully transparent inset background replaces the theme's window background; it is set
        // before super.onCreate builds the window content.
        window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(0), 0, 0, 0, 0))
        super.onCreate(savedInstanceState)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        dismissRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    override fun dismiss() {
        // While showing, the listener runs the exit transition before the real dismiss.
        when {
            // If no listener has been set, calling this while the dialog is showing does nothing.
            this.isShowing -> dismissListener?.onDismissRequested()
            else -> super.dismiss()
        }
    }

    override fun onTransitionEnd(transition: Transition) {
        // The exit transition has ended, so the dialog is dismissed for real.
        if (attachedToWindow) {
            // super.dismiss() here calls AlertDialog's dismiss and skips the override above, so
            // the listener is not asked again.
            val runnable = Runnable { super.dismiss() }
            handler.postDelayed(runnable, 50)
            dismissRunnable = runnable
        }
    }

    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}

    fun setDismissListener(listener: DismissListener) {
        dismissListener = listener
    }

}
