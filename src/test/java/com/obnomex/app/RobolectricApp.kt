package com.obnomex.app

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.FirebaseApp
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * The app as Robolectric starts it, on this machine with the platform stand-in up (AppHost), and
 * with what Android gives an app and Robolectric leaves out: the manifest's content providers run
 * before Application.onCreate (here Firebase's init provider's one step), the networks carry their
 * type names and the active one its internet capability, and binding a service reaches the service (here the media browser service the
 * activities connect to).
 */
class RobolectricApp : NPGApp() {
    override fun onCreate() {
        AppHost.startServer()
        FirebaseApp.initializeApp(this)
        getSystemService(ConnectivityManager::class.java).allNetworkInfo.forEach {
            ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        }
        getSystemService(ConnectivityManager::class.java).let { cm ->
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        super.onCreate()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
            .setComponent(ComponentName(this, NPGMediaBrowserService::class.java))
        val service = Robolectric.buildService(NPGMediaBrowserService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }
}
