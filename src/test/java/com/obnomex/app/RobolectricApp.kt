package com.obnomex.app

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.FirebaseApp
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * The app as Robolectric starts it, on this machine with the platform stand-in up (AppHost), and
 * with what Android gives an app and Robolectric leaves out: the manifest's content providers run
 * before Application.onCreate (here Firebase's init provider's one step), the networks carry their
 * type names and the internet capability, external storage is mounted, and binding a service reaches the service (here the media browser service the
 * activities connect to).
 */
class RobolectricApp : NPGApp() {
    override fun onCreate() {
        AppHost.startServer()
        FirebaseApp.initializeApp(this)
        val connectivity = getSystemService(ConnectivityManager::class.java)
        connectivity.allNetworkInfo.forEach {
            ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setExternalStorageState(getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        super.onCreate()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
            .setComponent(ComponentName(this, NPGMediaBrowserService::class.java))
        val service = Robolectric.buildService(NPGMediaBrowserService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }
}
