/*
 * Shows a subclass's content view as a popup placed against an anchor view in the host activity,
 * with an arrow indicator lined up with that anchor. onResume computes the window's position and
 * size from the anchor's location, the config and the top display-cutout inset, then reveals the
 * content container with the enter transition. Dismissal runs the other way: AnimatedDialog
 * forwards dismiss() to onDismissRequested, which hides the container with the exit transition,
 * and the dialog finishes dismissing when that transition ends. A restored fragment skips the
 * enter animation.
 */
package com.obnomex.app.util.animdialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity.BOTTOM
import android.view.Gravity.START
import android.view.Gravity.TOP
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.transition.TransitionManager
import androidx.core.view.ViewCompat
import net.netzindianer.lr.R

abstract class AnimatedDialogFragment : DialogFragment(), AnimatedDialog.DismissListener {

    /**
     * Looked up in the activity's views; if no view has this id, the window is not moved or
     * resized.
     */
    abstract val anchorViewId: Int

    /**
     * Used both as the dialog's view and as the fragment's view, and must contain the
     * content_container and content_indicator children.
     */
    abstract val contentView: View

    private val contentContainer by lazy {
        contentView.findViewById<ViewGroup>(R.id.content_container)
    }

    private val contentIndicator by lazy {
        contentView.findViewById<View>(R.id.content_indicator)
    }

    /**
     * True when the fragment was recreated from saved state; it selects deferred positioning and
     * an instant reveal.
     */
    private var restored: Boolean =
        false

    open val config: AnimatedDialogConfig =
        AnimatedDialogConfig()

    override fun getTheme() =
        R.style.ThemeOverlay_App_MaterialAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restored = (savedInstanceState != null)
    }

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        val dialog = AnimatedDialog(requireContext(), theme)
        dialog.setView(contentView)
        dialog.setDismissListener(this)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return contentView
    }

    override fun onResume() {
        super.onResume()

        when (restored) {
            // After recreation, positioning is posted to the content view, so it runs later on the
            // main thread instead of inside onResume.
            true -> contentView.post { positionDialog() }
            false -> positionDialog()
        }
    }

    // Places the dialog window next to the anchor view and aligns the arrow indicator with it.
    private fun positionDialog() {
        // Top display-cutout inset, or 0 when there is no decor view, no insets or no cutout.
        val systemInsetsContainer = activity?.window?.decorView
        val systemInsetsCurrent = systemInsetsContainer?.let {
            ViewCompat.getRootWindowInsets(it)?.displayCutout?.safeInsetTop
        } ?: 0

        activity?.findViewById<View?>(anchorViewId)?.let { anchorView ->
            val anchorLocInWindow = IntArray(2)
            anchorView.getLocationInWindow(anchorLocInWindow)
            val anchorWindowX = anchorLocInWindow[0]
            val anchorWindowY = anchorLocInWindow[1]

            dialog?.window?.let { dialogWindow ->
                dialogWindow.setGravity(TOP or START)

                val dialogWindowLocInWindow = IntArray(2)
                dialogWindow.decorView.getLocationInWindow(dialogWindowLocInWindow)

                val dialogHeight = config.customHeight.takeIf {
                    it != 0
                } ?: run {
                    // A customHeight of 0 falls back to the content's unconstrained measured
                    // height.
                    contentView.measure(UNSPECIFIED, UNSPECIFIED)
                    contentView.measuredHeight
                }

                val attributes = dialogWindow.attributes.apply {
                    // For example, with anchor y 800, dialog height 300, offset 10 and inset 40,
                    // TOP gives 800-300-10-40 = 450. BOTTOM with an anchor height of 100 gives
                    // 800+100-40+10 = 870. Any other gravity puts the window at y 0.
                    y = when (config.verticalGravity) {

                        TOP -> {
                            anchorWindowY - dialogHeight - (config.verticalOffset) - (systemInsetsCurrent)
                        }

                        BOTTOM -> {
                            anchorWindowY + (anchorView.measuredHeight) - (systemInsetsCurrent) + (config.verticalOffset)
                        }

                        else -> 0
                    }

                    when (config.fitAnchorViewWidth) {

                        true -> {
                            width = anchorView.measuredWidth
                            x = anchorWindowX
                        }

                        false -> when (config.customWidth) {

                            // The window keeps its theme width and its current x.
                            0, MATCH_PARENT -> Unit

                            else -> {
                                width = config.customWidth
                                x = when (config.horizontalGravity) {

                                    GravityCompat.START -> {
                                        // START always adds paddingStart; ignoreAnchorViewPadding
                                        // is only applied on the END side.
                                        anchorWindowX + anchorView.paddingStart
                                    }

                                    GravityCompat.END -> {
                                        (anchorWindowX - (config.customWidth)) + anchorView.measuredWidth - (anchorView.paddingEnd.takeUnless {
                                            config.ignoreAnchorViewPadding
                                        } ?: 0)
                                    }

                                    else -> 0
                                }
                            }
                        }

                    }

                }

                contentIndicator?.let { contentIndicatorUncasted ->
                    val targetWidth: Int =
                        resources.getDimensionPixelSize(R.dimen.popup_arrow_width)

                    // Centres the arrow over the anchor's padded content: anchor width 300,
                    // paddings 16 and 16, and an arrow of 24 give (300-32)/2-12 = 122.
                    val targetMargin: Int =
                        (anchorView.measuredWidth - (anchorView.paddingEnd.takeUnless {
                            config.ignoreAnchorViewPadding
                        } ?: 0) - (anchorView.paddingStart.takeUnless {
                            config.ignoreAnchorViewPadding
                        } ?: 0)) / 2 - (targetWidth / 2)

                    when (config.horizontalGravity) {
                        GravityCompat.START -> {
                            val contentIndicatorCasted =
                                contentIndicatorUncasted.layoutParams as ConstraintLayout.LayoutParams
                            contentIndicatorCasted.marginStart = targetMargin
                            contentIndicatorUncasted.layoutParams = contentIndicatorCasted
                        }
                        GravityCompat.END -> {
                            val contentIndicatorCasted =
                                contentIndicatorUncasted.layoutParams as ConstraintLayout.LayoutParams
                            contentIndicatorCasted.marginEnd = targetMargin
                            contentIndicatorUncasted.layoutParams = contentIndicatorCasted
                        }
                    }
                }

                // The changed attributes take effect only once they are assigned back to the
                // window.
                dialogWindow.attributes = attributes

            }

        }

        when {

            // A restored dialog shows its content at once, without the enter transition.
            restored -> contentContainer.visibility = VISIBLE

            else -> contentContainer?.post {
                // The visibility change after this call is what the enter transition animates;
                // contentView must be a ViewGroup.
                TransitionManager.beginDelayedTransition(
                    contentView as ViewGroup,
                    config.enterTransition.apply {
                        this.setDuration(config.enterTransitionDuration)
                    }
                )

                contentContainer.visibility = VISIBLE
            }

        }

    }

    /**
     * Does nothing unless the dialog is an AnimatedDialog. Registering the dialog as the exit
     * transition's listener is what makes it dismiss for real once the container has faded out.
     */
    override fun onDismissRequested() {
        (dialog as? AnimatedDialog)?.let { animatedDialog ->

            val transition = config.exitTransition.apply {
                this.setDuration(config.exitTransitionDuration)
                this.addListener(animatedDialog)
            }

            TransitionManager.beginDelayedTransition(contentContainer, transition)

            contentContainer.visibility = INVISIBLE
        }
    }

}
