/*
 * Forwards Firebase messaging events to two wrapped FirebaseMessagingService instances, one from
 * CleverPush and one from the push module. For each incoming message, it first initializes
 * CleverPush with tracking consent required if it is not initialized yet. It then points each
 * wrapped service's base context at this proxy before calling it. The wrapped instances are built
 * with constructors rather than started by the system, so they have no context of their own. New
 * tokens follow the same attach-then-delegate path after the superclass handles them.
 */
package com.obnomex.app.managers

import com.cleverpush.CleverPush
import com.cleverpush.listener.NotificationOpenedListener
import com.cleverpush.service.CleverPushFcmListenerService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.push.BaseFirebaseMessagingService
import java.lang.reflect.Field

class FirebaseMessagingServiceProxy : FirebaseMessagingService() {

    /**
     * Insertion order is delivery order: CleverPush first, then the base service.
     */
    private val services = mutableListOf<FirebaseMessagingService>()

    init {
        services.add(CleverPushFcmListenerService())
        services.add(BaseFirebaseMessagingService())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val ctx = applicationContext
        val cleverPush = CleverPush.getInstance(ctx)
        // Ensure CleverPush is initialized before delegating
        if (!cleverPush.isInitialized()) {
            with(PushManager) {
                // consentRequested, channelId and openUrl are PushManager members brought into
                // scope by with.
                consentRequested = true

                val cp = CleverPush.getInstance(ctx)
                cp.setTrackingConsentRequired(true);
                cp.init(
                    channelId, NotificationOpenedListener {

                        // A tapped notification is handed to openUrl together with the application
                        // context.
                        openUrl(it, ctx)
                    }
                )
            }
        }

        // delegate to the wrapped services
        services.forEach { service ->
            attachProxy(this, service)
            service.onMessageReceived(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // delegate to the wrapped services
        dispatchToServices { service ->
            attachProxy(this, service)
            service.onNewToken(token)
        }
    }

    /**
     * Walks the services in list order, like the forEach in onMessageReceived, but through the fun
     * interface declared below.
     */
    private fun dispatchToServices(consumer: FirebaseMessagingServiceProxy.ServiceConsumer<FirebaseMessagingService>) {
        for (service in services) {
            consumer.accept(service)
        }
    }

    internal fun interface ServiceConsumer<T> {
        fun accept(service: T)
    }

    companion object {
        // Points the wrapped service's base context ("mBase") at this proxy
        private fun attachProxy(proxy: FirebaseMessagingServiceProxy, service: FirebaseMessagingService) {
            // Checks the concrete class first, then walks up the superclasses until one declares
            // mBase; in the Android framework that field belongs to ContextWrapper.
            val baseField = try {
                service.javaClass.getDeclaredField("mBase")
            } catch (e: NoSuchFieldException) {
                null
            } ?: run {
                var superClazz: Class<*>? = service.javaClass.superclass

                var baseField: Field? = null
                while (baseField == null && superClazz != null) {
                    baseField = try {
                        superClazz.getDeclaredField("mBase")
                    } catch (e: NoSuchFieldException) {
                        superClazz = superClazz.superclass
                        continue
                    }

                    // Reached only when a field was found, so the search ends at the nearest
                    // declaring class.
                    break
                }

                baseField
            }

            // If no class declares mBase or the write fails, the service is left untouched and is
            // still called afterwards.
            if (baseField != null) {
                baseField.isAccessible = true
                try {
                    baseField[service] = proxy
                } catch (e: IllegalAccessException) {
                    return
                }
            }
        }
    }

}
