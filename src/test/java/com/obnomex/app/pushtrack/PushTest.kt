/*
 * A Robolectric test checks that the push server answers with an error for this device until the
 * messaging service gets a token, and that it answers OK once the token is registered. It
 * subscribes a topic through the app's notification manager from the Hilt component and then reads
 * the topic list back from the subscription server. Last, it delivers a notification message,
 * checks the single posted notification and sends its content intent, and the started intent must
 * launch the online activity.
 */
package com.obnomex.app.pushtrack

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.app.AppHost
import com.obnomex.app.ApplicationComponent
import com.obnomex.app.managers.FirebaseMessagingServiceProxy
import com.obnomex.app.online.OnlineActivity
import com.obnomex.p4p.core.App
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** The push server's state for this device, as it answers the app. */
    private fun pushState() = URL("http://localhost:${AppHost.PORT}/p4p/push?opcode=getpushstate&appid=" + App.get().apiParams.appId).readText()

    /**
     * The body of pushState is matched as text and never parsed.
     */
    @Test
    fun `a new token and the chosen topics register with the push servers, a message shows its notification and its tap opens the link`() {
        val epaper = AppHost.firstStart()
        // Before any token is handed over, the server's state for the app id must contain ERROR.
        assertTrue(pushState(), pushState().contains("ERROR"))
        // what FCM hands the app's messaging service: a new token, then a message of the channel
        val service = Robolectric.buildService(FirebaseMessagingServiceProxy::class.java).create().get()
        service.onNewToken("fcm-token-1")
        // Registration runs after onNewToken has returned, so the test polls until the quoted OK
        // appears.
        AppHost.waitFor { pushState().contains("\"OK\"") }
        assertTrue(pushState(), pushState().contains("\"OK\""))
        // what the topic switches of the menu and onboarding do
        ((App.get() as GeneratedComponentManagerHolder).componentManager().generatedComponent() as ApplicationComponent)
            .notificationManagerProvider.get().setTopicSubscribed("sport", true)
        // Idling lets the topic change start its request to the subscription server.
        AppHost.idle()
        // The subscription id comes from the app's cleverpush preferences, and it names the server
        // resource checked next.
        val subscription = App.get().getSharedPreferences("cleverpush", 0).getString("subscriptionId", null)
        val topics = URL("http://localhost:${AppHost.PORT}/cleverpush/subscription/$subscription")
        // The comparison is exact, so the server must return only the sport topic, with no
        // spacing.
        AppHost.waitFor { topics.readText() == """{"topics":["sport"]}""" }
        assertEquals("""{"topics":["sport"]}""", topics.readText())
        service.onMessageReceived(RemoteMessage.Builder("channel@fcm.googleapis.com")
            .addData("notification", """{"_id":"n1","title":"Eilmeldung","text":"Neue Radwege beschlossen","url":"lrapp://online"}""")
            .build())
        // single fails the test unless the message posted exactly one notification.
        val notification = shadowOf(App.get().getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Eilmeldung", notification.extras.getString(Notification.EXTRA_TITLE))
        // Sending the PendingIntent records the activity it starts on the application's shadow.
        notification.contentIntent.send()
        AppHost.idle()
        val opened = shadowOf(App.get()).nextStartedActivity
        // Launching the recorded intent must give the online activity.
        assertTrue(AppHost.launch(opened) is OnlineActivity)
    }
}
