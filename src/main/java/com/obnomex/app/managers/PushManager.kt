/*
 * Wraps the push SDK singleton to manage subscription consent, topics and notification clicks.
 * `updateConsent` starts `init` when the SDK is uninitialized or a re-init was requested, then
 * applies consent and subscribes. The callback passed to `init` clears the `initializing` guard,
 * publishes the subscription value to observers, and calls `reloadTopics`. `reloadTopics` either
 * fetches topics into LiveData or, when not yet subscribed, subscribes if the system allows
 * notifications. A companion flag shared by every instance can force the next `updateConsent` to
 * initialize again.
 */
package com.obnomex.app.managers

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.notification.NotificationDispatcher
import com.cleverpush.ChannelTopic
import com.cleverpush.CleverPush
import com.cleverpush.NotificationOpenedResult
import com.cleverpush.listener.NotificationOpenedListener
import com.obnomex.app.base.IntentForwardingActivity
import com.obnomex.app.config.AppConfig
import com.obnomex.p4p.core.App

class PushManager(
    applicationContext: Context,
    private val notificationsPolicy: NotificationDispatcher,
) {
    private val context = applicationContext

    /**
     * Set by `init` and cleared only in its callback, so a second `updateConsent` arriving before
     * then does not start `init` again.
     */
    private var initializing = false

    private val subscriptionResult = MutableLiveData<String>()
    private val topicsResult = MutableLiveData<List<ChannelTopic>>()

    /**
     * Subscription
     */
    val subscriptionResultData: LiveData<String> = subscriptionResult

    /**
     * Looked up on every access rather than cached.
     */
    private val cleverPush: CleverPush
        get() = CleverPush.getInstance(context)


    /**
     * Topics
     */
    val topicsData: LiveData<List<ChannelTopic>> = topicsResult

    fun hasTopic(topicId: String): Boolean = cleverPush.hasSubscriptionTopic(topicId)

    fun reloadTopics() {
        cleverPush.apply {

            // Does nothing until the SDK reports that it is initialized.
            if (isInitialized) {
                if (isSubscribed)
                    getAvailableTopics { topics ->
                        val message = "reloadTopics | topics: $topics"
                        // `postValue` may be called from the SDK's callback thread. A copy of the
                        // topics is posted, so observers never share the SDK's collection.
                        topicsResult.postValue(topics.toList())
                    }
                else
                    with(notificationsPolicy) {
                        // Subscribes only when the user has notifications enabled at the system
                        // level; otherwise nothing happens.
                        if (NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled())
                            subscribe()
                    }
            }
        }
    }


    /**
     * Update push notification preference
     */
    fun updateConsent(enabled: Boolean) {

        // The flag is cleared before `init` runs, so a single request causes at most one
        // re-initialization.
        if (!cleverPush.isInitialized || consentRequested) {
            consentRequested = false
            if (!initializing) init()
        }


        // These calls run right after `init` starts, possibly before its callback has fired.
        with(cleverPush) {
            setTrackingConsent(enabled)
            subscribe()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so setting it affects every `PushManager` instance.
         */
        var consentRequested: Boolean = false
        val channelId = AppConfig.cleverPushChannelId

        /**
         * Handle notification click
         */
        internal fun openUrl(result: NotificationOpenedResult, context: Context) {
            val notification = result.notification
            notification.url

            try {
                // `FLAG_ACTIVITY_NEW_TASK` is needed because the context here may not be an
                // Activity. A missing or invalid URL, or a failed start, is printed and swallowed.
                Intent(context, IntentForwardingActivity::class.java).apply {
                    data = Uri.parse(notification.url)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also(context::startActivity)

            } catch (e: Throwable) {
                val message = "onNotificationClicked | error: $e"
                e.printStackTrace()
            }
        }
    }

    private fun init() {
        initializing = true
        with(cleverPush) {
            // Consent is marked as required before `init`, so the SDK waits for
            // `setTrackingConsent`.
            setTrackingConsentRequired(true)
            init(channelId, NotificationOpenedListener {
                openUrl(it, context)
            }, {
                // The guard is cleared first, so a consent update arriving during the reload can
                // re-initialize if needed.
                initializing = false
                subscriptionResult.postValue(it)

                reloadTopics()
            }, false)
        }
    }

    fun setTopicSubscribed(topicId: String, subscribed: Boolean) {
        // Works on a copy and writes the whole array back. `+=` appends even if the id is already
        // present, so subscribing to "a" twice stores ["a", "a"]. `-=` removes only the first
        // match and ignores absent ids.
        val topics = cleverPush.subscriptionTopics.toMutableList()

        if (subscribed) topics += topicId
        else topics -= topicId

        cleverPush.setSubscriptionTopics(topics.toTypedArray())
    }

}
