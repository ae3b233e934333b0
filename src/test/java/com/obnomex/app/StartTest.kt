/*
 * Runs a new user's first start through consent and onboarding and expects the e-paper activity. A
 * second launcher start must then open that section directly, with "E-Paper" on screen.
 */
package com.obnomex.app

import com.obnomex.app.epaper.EpaperActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `a new user answers consent and onboarding, and the next start opens the saved section`() {
        assertTrue(AppHost.firstStart() is EpaperActivity)
        val again = AppHost.launch(AppHost.launcher())
        assertTrue(again is EpaperActivity)
        assertNotNull(AppHost.find(again, "E-Paper"))
    }
}
