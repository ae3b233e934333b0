/*
 * Opens the full player from the mini player, with a theme and flags taken from the hosting
 * activity. Both open paths build the same intent, and the playlist path only adds a flag to show
 * the playlist.
 */
package com.obnomex.app.engine.audio.ui

import android.content.Intent
import com.obnomex.app.online.OnlineActivity
import com.obnomex.audio.gui.MiniPlayerFragment
import net.netzindianer.lr.R

class NPGMiniPlayerFragment : MiniPlayerFragment() {

    private fun getFullPlayerIntent() : Intent {
        val themeResId =
            if (activity is OnlineActivity)
                R.style.AppTheme_Player_Light
            else
                R.style.AppTheme_Player_Dark

        // The theme extra is always set here, so a player started from this fragment never falls
        // back to the App-based theme choice.
        return Intent(context, NPGFullPlayerActivity::class.java).also {
            it.putExtra("EXTRA_HIDE_ALL_ARTICLES_SECTION", activity is OnlineActivity)
            it.putExtra(NPGFullPlayerActivity.EXTRA_THEME_RES_ID, themeResId)
        }
    }

    override fun openFullScreenPlayer() {
        // When the fragment is detached, activity is null and nothing starts.
        activity?.startActivity(getFullPlayerIntent())
    }

    override fun openPlaylist() {
        val fullPlayerIntent = getFullPlayerIntent().also {
            it.putExtra("EXTRA_SHOW_PLAYLIST", true)
        }
        activity?.startActivity(fullPlayerIntent)
    }
}
