/*
 * Follows a new user through consent and onboarding. After everything is accepted, the splash must
 * lead to the onboarding activity, where continuing without login shows the push topics. Choosing
 * Sport must leave the subscription on the local server holding only that topic. Choosing the
 * Online section must open the online activity, both right away and on the next launch.
 */
package com.obnomex.app.main

import com.obnomex.app.AppHost
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity
import com.obnomex.app.online.OnlineActivity
import com.obnomex.p4p.core.App
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun `a new user picks push topics and the online section in onboarding, the topics reach the push channel, and the next start opens the section`() {
        val splash = AppHost.launch(AppHost.launcher())
        AppHost.click(splash, "Alle akzeptieren")
        val onBoarding = AppHost.follow(splash)
        assertTrue(onBoarding is OnBoardingActivity)
        AppHost.click(onBoarding, "Ohne Anmeldung fortfahren")
        AppHost.waitFor { AppHost.find(onBoarding, "Eilmeldungen") != null }
        // the push topics step shows the channel's topics; a chosen one is kept and sent with the subscription
        assertNotNull(AppHost.find(onBoarding, "Lokales"))
        assertNotNull(AppHost.find(onBoarding, "Eilmeldungen"))
        AppHost.click(onBoarding, "Sport")
        // runCatching turns a missing subscription or a failed request into null, so the wait
        // keeps polling until the subscription exists on the server.
        fun topics() = runCatching { URL("http://localhost:${AppHost.PORT}/cleverpush/subscription/" + App.get().getSharedPreferences("cleverpush", 0).getString("subscriptionId", null)).readText() }.getOrNull()
        AppHost.waitFor { topics() == """{"topics":["sport"]}""" }
        assertEquals("""{"topics":["sport"]}""", topics())
        AppHost.click(onBoarding, "Weiter")
        AppHost.click(onBoarding, "Online")
        AppHost.click(onBoarding, "Weiter")
        assertTrue(AppHost.follow(onBoarding) is OnlineActivity)
        // A fresh launcher start that opens the online activity shows that the section choice was
        // stored.
        assertTrue(AppHost.launch(AppHost.launcher()) is OnlineActivity)
    }
}
