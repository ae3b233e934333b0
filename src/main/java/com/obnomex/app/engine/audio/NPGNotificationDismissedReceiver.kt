/*
 * Ties the shared notification-dismissed receiver to this app: its action prefix equals the
 * service's application id string, and its target is NPGMediaBrowserService.
 */
package com.obnomex.app.engine.audio

import com.obnomex.audio.NotificationDismissedReceiver
import com.obnomex.audio.media.BaseMediaBrowserService

class NPGNotificationDismissedReceiver: NotificationDismissedReceiver() {

    override fun getActionPrefix(): String {
        return "net.netzindianer.lr"
    }

    override fun getServiceClass(): Class<out BaseMediaBrowserService> {
        return NPGMediaBrowserService::class.java
    }
}
