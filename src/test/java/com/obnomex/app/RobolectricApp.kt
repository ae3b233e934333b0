package com.obnomex.app

import android.content.ComponentName
import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.FirebaseApp
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric starts it, with the two steps of Android's start that Robolectric leaves
 * out: the manifest's content providers run before Application.onCreate (here Firebase's init
 * provider's one step), and binding a service reaches the service (here the media browser
 * service the activities connect to).
 */
class RobolectricApp : NPGApp() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
            .setComponent(ComponentName(this, NPGMediaBrowserService::class.java))
        val service = Robolectric.buildService(NPGMediaBrowserService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }
}
