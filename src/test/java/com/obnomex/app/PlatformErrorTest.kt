/*
 * Runs a launcher start against a local HTTP server that answers every request with status 500,
 * then checks that the splash activity shows the no-network error and that its OK button finishes
 * it. BrokenPlatformApp starts this server on AppHost.PORT before RobolectricApp.onCreate runs.
 * Each request waits on the shared latch until the test releases it after launch.
 */
package com.obnomex.app

import com.obnomex.app.main.splash.SplashActivity
import com.sun.net.httpserver.HttpServer
import net.netzindianer.lr.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformErrorTest.BrokenPlatformApp::class)
class PlatformErrorTest {
    /**
     * The app on a platform that answers every request with a server error, once the launcher
     * activity is up (as on a device, where the answer takes the network's time).
     */
    class BrokenPlatformApp : RobolectricApp() {
        override fun onCreate() {
            // Robolectric builds a new application for each test, but the JVM and its bound port
            // stay, so a second bind would throw; the system property lets only the first onCreate
            // start the server.
            if (System.getProperty("stubs.server.up") == null) {
                HttpServer.create(InetSocketAddress(AppHost.PORT), 0).apply {
                    // The reply is a 500 with no body (length -1). The latch is counted down once
                    // and never reset, so later requests get their answer at once.
                    createContext("/") { answer.await(); it.sendResponseHeaders(500, -1); it.close() }
                    start()
                }
                System.setProperty("stubs.server.up", "true")
            }
            super.onCreate()
        }
    }

    companion object {
        /**
         * It sits in the companion so that the server's handler and the test share one latch.
         */
        val answer = CountDownLatch(1)
    }

    @Test
    fun `a new user's start on a failing platform shows the app's error message, whose button ends the app`() {
        val splash = AppHost.launch(AppHost.launcher())
        answer.countDown()
        // Waits until the failed start has put the message on screen.
        AppHost.waitFor { AppHost.find(splash, splash.getString(R.string.errorLoadingAppNoNetwork)) != null }
        assertTrue(splash is SplashActivity)
        assertNotNull(AppHost.find(splash, splash.getString(R.string.errorLoadingAppNoNetwork)))
        AppHost.click(splash, splash.getString(R.string.OK))
        assertTrue(splash.isFinishing)
    }
}
