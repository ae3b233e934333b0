package com.obnomex.app.util

import com.obnomex.app.epaper.drawer.DrawerSection

/**
 * Because T is contravariant, a listener typed for DrawerSection can stand in for a listener of
 * any subtype.
 */
interface OverlayClickListener<in T : DrawerSection> {

    /**
     * Triggers some action if clicked on a [item]
     */
    fun onClick(item: T)

    /**
     * Closes overlay
     */
    fun closeOverlay()
}
