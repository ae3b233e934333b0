/*
 * Chooses the full-screen player's theme and ties the player to this app's id and its media
 * browser service. A theme passed in the launching intent wins. Without one, the player is light
 * when the app's current activity is an OnlineActivity and dark otherwise. It falls back to the
 * parent theme when no App instance exists.
 */
package com.obnomex.app.engine.audio.ui

import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.online.OnlineActivity
import com.obnomex.audio.gui.FullPlayerActivity
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

class NPGFullPlayerActivity : FullPlayerActivity() {
    companion object {
        const val EXTRA_THEME_RES_ID = "extraThemeResId"
    }

    override fun getThemeResId(): Int {
        // -1 marks a missing extra, because getIntExtra returns the default when the key is
        // absent.
        var themeResId = intent.getIntExtra(EXTRA_THEME_RES_ID, -1)
        if (themeResId == -1) {
            val app = App.getInstance()
            themeResId = if (app != null) {
                val ctx = app.getCurrentActivity()
                if (ctx is OnlineActivity) R.style.AppTheme_Player_Light else R.style.AppTheme_Player_Dark
            } else {
                super.getThemeResId()
            }
        }

        return themeResId
    }


    override fun getApplicationId(): String = "net.netzindianer.lr"

    override fun getBrowserServiceClass(): Class<out BaseMediaBrowserService> = NPGMediaBrowserService::class.java
}
