package com.obnomex.app.util.animdialog

import android.view.Gravity.BOTTOM
import androidx.core.view.GravityCompat
import androidx.transition.Fade
import androidx.transition.Transition

/**
 * A customHeight of 0 means the content is measured instead; a customWidth of 0 or MATCH_PARENT
 * leaves the window's width and x unchanged.
 */
data class AnimatedDialogConfig(

    val fitAnchorViewWidth: Boolean =
        false,

    val ignoreAnchorViewPadding: Boolean =
        false,

    val verticalGravity: Int =
        BOTTOM,

    val horizontalGravity: Int =
        GravityCompat.START,

    val customWidth: Int =
        0,

    val customHeight: Int =
        0,

    val verticalOffset: Int =
        0,

    val enterTransition: Transition =
        Fade(Fade.IN),

    val exitTransition: Transition =
        Fade(Fade.OUT),

    val enterTransitionDuration: Long =
        120,

    val exitTransitionDuration: Long =
        120,

    )
