package com.obnomex.push

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.obnomex.p4p.core.App

/**
 * Takes the FCM token the app asked for; with register, it is registered with the push server as a
 * new token would be. A failed request leaves the token to onNewToken.
 */
class FcmTokenListener(private val register: Boolean) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            App.log(BaseFirebaseMessagingService.TAG, "FCM token not available: ${task.exception}")
            return
        }
        val token = task.result ?: return
        if (register) {
            App.get().getPushManager()?.registerWithToken(token)
        }
    }
}
