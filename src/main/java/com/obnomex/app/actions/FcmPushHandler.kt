/*
 * Forwards each FCM message to the download policy, taking the push action from data key "acction"
 * or, when absent, "action".
 */
package com.obnomex.app.actions

import app.push2.AltFcmPushHandler
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.p4p.core.App

class FcmPushHandler : AltFcmPushHandler() {
    override fun onFCMRemoteMessageReceived(remoteMessage: RemoteMessage): Boolean {
        val pushAction = (remoteMessage.data["acction"] ?: remoteMessage.data["action"])
        return App.get().getDownloadPolicy().processPush(pushAction, remoteMessage.data)
    }
}
