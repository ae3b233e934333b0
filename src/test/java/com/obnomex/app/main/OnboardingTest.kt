package com.obnomex.app.main

import com.obnomex.app.AppHost
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity
import com.obnomex.app.online.OnlineActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun `a new user picks the online section in onboarding, and the next start opens it`() {
        val splash = AppHost.launch(AppHost.launcher())
        AppHost.click(splash, "Alle akzeptieren")
        val onBoarding = AppHost.follow(splash)
        assertTrue(onBoarding is OnBoardingActivity)
        AppHost.click(onBoarding, "Ohne Anmeldung fortfahren")
        AppHost.click(onBoarding, "Weiter")
        AppHost.click(onBoarding, "Online")
        AppHost.click(onBoarding, "Weiter")
        assertTrue(AppHost.follow(onBoarding) is OnlineActivity)
        assertTrue(AppHost.launch(AppHost.launcher()) is OnlineActivity)
    }
}
