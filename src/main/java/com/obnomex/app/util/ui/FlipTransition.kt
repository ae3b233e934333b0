/*
 * Visibility transition that turns a view around its Y axis in two sequenced halves: from the
 * start angle to edge-on at ±90, then to the end angle. The first half carries a
 * FlipAnimatorListener, so an appearing view becomes visible, and a disappearing one invisible,
 * exactly when it is side-on. A direction of 0 and any other value give opposite rotation senses.
 */
package com.obnomex.app.util.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.transition.TransitionValues
import android.transition.Visibility
import android.util.Property
import android.view.View
import android.view.ViewGroup

class FlipTransition(
    private val direction: Int = 0,
    mode: Int = Visibility.MODE_IN,
    duration: Long = 400L
) : Visibility() {

    companion object {
        /**
         * Property that reads and writes rotationY directly, so the ObjectAnimators don't look up
         * setters by name.
         */
        private val ROTATION_Y_PROPERTY = object : Property<View, Float>(Float::class.java, "transitionRotationY") {
            override fun get(view: View): Float = view.rotationY
            override fun set(view: View, rotationY: Float) { view.rotationY = rotationY }
        }
    }

    init {
        // mode and duration are plain constructor parameters, so they only reach the Visibility
        // base through these calls.
        setMode(mode)
        setDuration(duration)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        transitionValues.values["net.netzindianer.lr:Flip:rotationY"] = transitionValues.view.rotationY
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values["net.netzindianer.lr:Flip:rotationY"] = transitionValues.view.rotationY
    }

    private fun createFlipAnimator(invisibleView: View, startDegree: Float, halfFlipDegree: Float, endDegree: Float): Animator {
        // Single-value ObjectAnimators start from the current property value, so the start angle
        // and the initial visibility must be set here. Before the first half runs, an appearing
        // view is hidden and a disappearing one is shown.
        invisibleView.rotationY = startDegree
        invisibleView.visibility = if (mode == MODE_OUT) View.VISIBLE else View.INVISIBLE

        val firstAnimator = ObjectAnimator.ofFloat(invisibleView, ROTATION_Y_PROPERTY, halfFlipDegree)
                .apply { addListener(FlipAnimatorListener(invisibleView, this@FlipTransition)) }
        val secondAnimator = ObjectAnimator.ofFloat(invisibleView, ROTATION_Y_PROPERTY, endDegree)

        val animatorSet = AnimatorSet()
        // The second animator starts when the first ends, so it continues from the half-flip
        // angle.
        return animatorSet.apply { play(firstAnimator).before(secondAnimator) }
    }

    override fun onAppear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator {
        // With direction 0, an appearing view goes from -180 to -90, becomes visible, then goes to
        // 0.
        return createFlipAnimator(view,
                if (direction == 0) -180f else 180f,
                if (direction == 0) -90f else 90f,
                0f)
    }

    override fun onDisappear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator {
        // With direction 0, a disappearing view goes from 0 to 90, becomes invisible, then goes to
        // 180.
        return createFlipAnimator(view,
                0F,
                if (direction == 0) 90F else -90F,
                if (direction == 0) 180F else -180F)
    }
}
