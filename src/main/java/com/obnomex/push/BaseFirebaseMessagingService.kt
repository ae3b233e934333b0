package com.obnomex.push

import app.push2.FcmPushHandler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.p4p.core.App

/**
 * The platform's messaging service: hands each message to the app's push handler and registers
 * each new token with the push server. Apps without a push handler ignore both.
 */
class BaseFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val handler = App.get().getPushManager()
        App.log(TAG, "onMessageReceived: ${remoteMessage.data}")
        if (handler is FcmPushHandler) {
            handler.onFCMRemoteMessageReceived(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        App.log(TAG, "onNewToken")
        App.get().getPushManager()?.registerWithToken(token)
    }

    companion object {
        const val TAG = "P4PLib2"
    }
}
