/*
 * Opens the archive settings from the home, turns auto-delete off and auto-download on, then
 * launches the app again. The new activity must show the changed choices, so they outlive the
 * first activity.
 */
package com.obnomex.app.home

import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.tapId
import com.obnomex.app.home.HomeHost.view
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveSettingsTest {
    @Test
    fun `the archive settings keep auto-delete and auto-download across a new start`() {
        val home = AppHost.firstStart()
        tapId(home, "fragment_archive")
        tapId(home, "settings_button")
        // auto-delete starts on and auto-download off, as the code sets them
        assertTrue(view(home, "auto_delete_enable_button")!!.isActivated)
        assertTrue(view(home, "auto_download_disable_button")!!.isActivated)
        tapId(home, "auto_delete_disable_button")
        tapId(home, "auto_download_enable_button")

        val again = AppHost.launch(AppHost.launcher())
        tapId(again, "fragment_archive")
        tapId(again, "settings_button")
        assertTrue(view(again, "auto_delete_disable_button")!!.isActivated)
        // Each setting is a pair of buttons with one activated, so the button not chosen must be
        // off.
        assertFalse(view(again, "auto_delete_enable_button")!!.isActivated)
        assertTrue(view(again, "auto_download_enable_button")!!.isActivated)
    }
}
