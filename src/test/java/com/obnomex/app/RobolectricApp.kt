package com.obnomex.app

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Environment
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.FirebaseApp
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.util.TimeZone

/**
 * The app as Robolectric starts it, on this machine with the platform stand-in up (AppHost), and
 * with what Android gives an app and Robolectric leaves out: the manifest's content providers run
 * before Application.onCreate (here Firebase's init provider's one step), the networks carry their
 * type names and the active one, a connected Wi-Fi, its capabilities (internet), binding a service
 * reaches the service (here the media browser service the activities connect to), starting one of
 * the manifest's services hands it the intent (each created once, at its first start: the media
 * browser service's audio requests, the page-by-page issue's page downloads), the external storage
 * is mounted, and the clock is the publisher's (the platform's times are local times of Europe/Berlin).
 */
open class RobolectricApp : NPGApp() {
    override fun onCreate() {
        AppHost.startServer()
        FirebaseApp.initializeApp(this)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        listOf(getExternalFilesDir(null), externalCacheDir).forEach { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_MOUNTED) }
        val connectivity = getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.allNetworkInfo.forEach {
            ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        super.onCreate()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
            .setComponent(ComponentName(this, NPGMediaBrowserService::class.java))
        mediaService = Robolectric.buildService(NPGMediaBrowserService::class.java, intent).create().get()
        services[NPGMediaBrowserService::class.java.name] = mediaService
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, mediaService.onBind(intent))
    }

    lateinit var mediaService: NPGMediaBrowserService
    private val services = mutableMapOf<String, Service>()
    private var startsDelivered = 0

    /** Hands the intents started since the last call to it each to its service of the manifest. */
    @Suppress("UNCHECKED_CAST")
    fun deliverServiceStarts() {
        val started = shadowOf(this).allStartedServices
        while (startsDelivered < started.size) {
            val intent = started[startsDelivered++]
            val name = packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get() }
                .onStartCommand(intent, 0, startsDelivered)
        }
    }
}
