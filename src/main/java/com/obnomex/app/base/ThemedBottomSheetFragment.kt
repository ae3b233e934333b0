/*
 * Shows a fragment either as a bottom sheet or as a sized dialog, chosen by isCompactFragment.
 * Compact mode builds a BottomSheetDialog, and any other mode builds a plain Dialog with a
 * full-screen dialog style. After the view is created, the bottom sheet is stretched to fill its
 * parent and handed to configureBehavior. The plain dialog's window is instead sized from
 * widthPercent, heightPercent and maxHeight when subclasses override them. Subclasses can also add
 * and remove fragment listeners on a hosting activity that owns a registry.
 */
package com.obnomex.app.base

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.managers.FragmentListenerRegistry.FragmentListener
import com.obnomex.app.managers.FragmentListenerRegistry.RegistryOwner
import net.netzindianer.lr.R

open class ThemedBottomSheetFragment : DialogFragment() {
    /**
     * Lazy because resources are only reachable once the fragment is attached; it is first read
     * when configureBehavior runs.
     */
    private val peekHeightLazy: Int by lazy { resources.getDimensionPixelSize(R.dimen.login_margin_top) }

    open val backgroundRes: Int?
        get() = null

    open val widthPercent: Int?
        get() = null

    open val heightPercent: Int?
        get() = null

    open val maxHeight: Int?
        get() = null

    open val peekHeight: Int
        get() = peekHeightLazy

    open fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        behavior.apply {
            expandedOffset = 0
            // With fit-to-contents off and an offset of 0, the expanded sheet reaches the top of
            // its parent, while peekHeight sets the collapsed height.
            isFitToContents = false
            this.peekHeight = this@ThemedBottomSheetFragment.peekHeight
            state = BottomSheetBehavior.STATE_EXPANDED
            isDraggable = true
        }
    }

    override fun getTheme(): Int {
        if (isCompactFragment()) return super.getTheme()
        return R.style.Base_Dialog_FullScreen
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (isCompactFragment()) {
            return BottomSheetDialog(requireContext(), theme)
        } else {
            return Dialog(requireContext(), theme)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (dialog as? BottomSheetDialog)
            ?.findViewById<FrameLayout>(com.cleverpush.R.id.design_bottom_sheet)
            ?.let { sheetLayout ->
                val layoutParams = sheetLayout.layoutParams as CoordinatorLayout.LayoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                sheetLayout.layoutParams = layoutParams
                configureBehavior(BottomSheetBehavior.from(sheetLayout))
                // Returning here skips the percentage sizing, which applies only to the plain
                // dialog.
                return
            }

        // Without widthPercent the window keeps its default size, and heightPercent, maxHeight and
        // backgroundRes are all ignored.
        widthPercent?.let { percentageWidth ->
            val displayFrame = with(Resources.getSystem().displayMetrics) {
                Rect(0, 0, widthPixels, heightPixels)
            }

            val calculatedWidth = (displayFrame.width() * (percentageWidth / 100f)).toInt()
            // Example: on a 1080×2000 display, widthPercent 80 gives a width of 864. heightPercent
            // 50 gives 1000, which is capped to 800 if maxHeight is 800. With no heightPercent the
            // height wraps its content.
            val figuredHeight: Int = heightPercent?.let { percentageHeight ->
                val calculatedHeight = (displayFrame.height() * (percentageHeight / 100f)).toInt()
                maxHeight?.let { max ->
                    if (calculatedHeight > max) max else calculatedHeight
                } ?: calculatedHeight
            } ?: ViewGroup.LayoutParams.WRAP_CONTENT

            dialog?.window?.apply {
                setLayout(calculatedWidth, figuredHeight)
                backgroundRes?.let { setBackgroundDrawableResource(it) }
            }
        }
    }

    protected fun registerOnActivityFragmentAttachedListener(listener: FragmentListener) {
        (activity as? RegistryOwner)?.registry?.addListener(listener)
    }

    protected fun unregisterOnActivityFragmentAttachedListener(listener: FragmentListener) {
        (activity as? RegistryOwner)?.registry?.removeListener(listener)
    }
}
