/*
 * Listener for the first half of a flip that switches visibility when the view is edge-on.
 */
package com.obnomex.app.util.ui

import android.animation.Animator
import android.transition.Visibility
import android.view.View

class FlipAnimatorListener(private val view: View, private val transition: FlipTransition) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // INVISIBLE keeps the view's layout space during and after the flip.
        view.visibility = if(transition.mode == Visibility.MODE_IN) View.VISIBLE else View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
