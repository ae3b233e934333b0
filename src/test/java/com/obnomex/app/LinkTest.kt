/*
 * Checks that view intents with the lrapp scheme open the screen named by their host, once a first
 * start has passed the consent and onboarding.
 */
package com.obnomex.app

import android.content.Intent
import android.net.Uri
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity
import com.obnomex.app.online.OnlineActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @Test
    fun `a link with host online, epaper or onboarding opens its screen`() {
        AppHost.firstStart()
        // launch follows any activity the link's target starts, so the check is on the screen
        // finally shown.
        assertTrue(AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://online"))) is OnlineActivity)
        assertTrue(AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://epaper"))) is EpaperActivity)
        assertTrue(AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://onboarding"))) is OnBoardingActivity)
    }
}
