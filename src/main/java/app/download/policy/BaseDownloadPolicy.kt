/*
 * Decides how incoming push messages become background auto-downloads, and builds the
 * notifications shown while they run. processPush filters the payload, stores the time in shared
 * preferences, keeps the parsed DownloadSelection in pendingDownloadAction, registers for
 * "evAppInitDone" and then asks the app to refresh user data. When that event arrives, uiEvent
 * hands the pending selection to startDownloadWorker, which enqueues one unique WorkManager job.
 * The selection is cleared only after the job is enqueued, so a push that arrives before the app
 * context is up to date waits for the next init event. The notification channel is created lazily,
 * the first time a notification builder is made.
 */
package app.download.policy

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import app.attrs.ResourceUtils
import app.download.Download
import app.groups.Issue

import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.autodownload.AutoDownloadWorker
import com.obnomex.p4p.autodownload.DownloadSelection
import com.obnomex.p4p.core.App

import net.netzindianer.lr.R

import org.json.JSONObject

import timber.log.Timber

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class BaseDownloadPolicy : EventListener {

    companion object {
        /**
         * Window after the last accepted auto-download push during which a bare "message" push is
         * swallowed: 8 hours, i.e. 28,800,000 ms.
         */
        private val CONSUME_NEW_ISSUE_PUSH_DELAY = TimeUnit.HOURS.toMillis(8)
        private const val TAG = "DownloadPolicy"
        /**
         * Gates every log() call and the start trace; while it is false nothing is written, though
         * the message strings are still built.
         */
        private const val DBG = false
    }

    /**
     * Selection waiting for the next "evAppInitDone". Each accepted push overwrites it, and it is
     * cleared only once a worker is enqueued.
     */
    private var pendingDownloadAction: DownloadSelection? = null

    private val preferences: SharedPreferences by lazy { App.get().appPreferences }

    // Optional notification channel for Android Oreo and above devices.
    private val autoDownloadChannel: NotificationChannel? by lazy { createAutoDownloadNotificationChannel() }
    /**
     * Reading this first forces autoDownloadChannel on Oreo and later, so the channel is
     * registered the first time any notification builder is made.
     */
    private val autoDownloadChannelId: String by lazy { getAutoDownloadNotificationChannelId() }



    /**
     * Override to activate auto-download feature.
     */
    open val isAutoDownloadAvailable: Boolean
        get() = false


    open val isAutoDownloadEnabledByDefault: Boolean
        get() = false

    /**
     * The default always wraps the parsed action, even a null one. An override can return null to
     * make processPush treat the push as having no auto-download action.
     */
    open fun getAutoDownloadAction(jsonObject: JSONObject?): DownloadSelection? {
        return DownloadSelection(jsonObject)
    }


    abstract fun isIdle(): Boolean

    abstract fun getDownloadQueue(): MutableList<Download>

    /**
     * Override to change notification channel importance.
     */
    open val autoDownloadNotificationImportance: Int
        get() = NotificationManager.IMPORTANCE_LOW

    /**
     * Returns the selection's autoDownload flag for an accepted push, true for a bare message
     * consumed within the window, and false otherwise. Any exception ends in false, including a
     * JSONException from an action that is not valid JSON.
     */
    fun processPush(action: String?, messageData: Map<String, String>): Boolean {
        try {
            log("processPush(action=$action, messageData=$messageData)")
            val isAutoDownloadPush = isAutoDownloadPush(action, messageData)
            log("processPush (isAutoDownloadPush=$isAutoDownloadPush)")
            if (!isAutoDownloadPush) {
                return false
            }
            val jsonObject =
                if (action == null || action.isEmpty()) null else JSONObject(action)
            val actions =  getAutoDownloadAction(jsonObject)
            // Reached when the subclass offers no auto-download or getAutoDownloadAction returned
            // null.
            if (!isAutoDownloadAvailable || actions == null) {
                log("processPush | no AutoDownloadAction")
                if (jsonObject == null && messageData.containsKey("message")) {
                    val preferences =
                        preferences
                    val lastIssuePush =
                        preferences.getLong("prefAutoDownloadLastActionTsMillis", 0)
                    // If the last accepted push was stored 3 hours ago, 3 h < 8 h and the message
                    // is swallowed. After 9 hours it falls through to false, as it also does when
                    // no time was ever stored and the default 0 is used.
                    if (System.currentTimeMillis() - lastIssuePush < CONSUME_NEW_ISSUE_PUSH_DELAY) {
                        // New issue push. Consume quietly.
                        return true
                    }
                }
                return false
            }
            // With the setting off, nothing is scheduled and no timestamp is written, yet the
            // selection's own flag is still returned.
            if (!isAutoDownloadEnabled) {
                log("processPush | AutoDownload disabled")
                return actions.autoDownload
            }
            val preferences =
                preferences
            preferences
                .edit()
                .putLong("prefAutoDownloadLastActionTsMillis", System.currentTimeMillis())
                .apply()
            // The selection is stored before registering for "evAppInitDone" because that handler
            // reads it. A later push replaces a selection that has not started yet.
            pendingDownloadAction = actions
            EventPoster.register(
                "evAppInitDone", this
            )
            // Only requests a data refresh; the download itself starts from uiEvent.
            App.get().appLifecycle.onUserDataRefreshRequest()


            return actions.autoDownload
        } catch (e: Throwable) {
            log("processPush | failed: $e")
            e.printStackTrace()
        }
        return false
    }

    open val isAutoDownloadEnabled: Boolean
        get() = preferences
            .getBoolean("prefAutoDownloadEnabled", false)

    open fun setAutoDownloadEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("prefAutoDownloadEnabled", enabled).apply()
    }

    /**
     * When false, the worker is limited to unmetered networks. It defaults to false if never
     * written.
     */
    val isMobileNetworkAllowed: Boolean
        get() = preferences
            .getBoolean("prefAutoDownloadAllowMobileNetwork", false)


   fun setMobileNetworkAllowed(allowed: Boolean) {
        preferences
            .edit()
            .putBoolean("prefAutoDownloadAllowMobileNetwork", allowed)
            .apply()
    }

    /**
     * True only when the current app context's parameters hold "secureDownload" as the string "1".
     * A missing context, settings or parameters compares null with "1" and gives false.
     */
    val isSecureDownload : Boolean
        get()= App.get().currentAppContext?.settings?.parameters?.optString("secureDownload", "0") == "1"

    @SuppressLint("MissingPermission")
    private fun createAutoDownloadNotificationChannel():
            NotificationChannel? {

        // Stays null before Oreo, where notification channels do not exist.
        var notificationChannel : NotificationChannel ?= null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = ResourceUtils.getString(R.string.autoDownloadNotificationChannelName)
            val description: String = ResourceUtils.getString(R.string.autoDownloadNotificationChannelDescription)
            // Read only once, when the channel is first created. Android keeps the importance of a
            // channel ID that is already registered.
            val importance: Int = autoDownloadNotificationImportance
            notificationChannel =
                NotificationChannel("auto_download_channel_01", name, importance)
            // Configure the notification channel.
            notificationChannel.description = description
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            ResourceUtils.getNotificationManager()
                .createNotificationChannel(notificationChannel)
        }
        return notificationChannel
    }

    /**
     * Receiver for "evAppInitDone"
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        log("uiEvent (eventName:$eventName, data:$data)")
        // Returns true for this event even when the pending selection could not be started yet.
        if (eventName == "evAppInitDone") {
            offerPendingAction()
            return true
        }
        return false
    }

    private fun offerPendingAction() {
        val action = pendingDownloadAction
        log("offerPendingAction (action:$action)")
        // If nothing was enqueued (no selection, no app context, or data not up to date), the
        // selection is kept for the next init event.
        if (startDownloadWorker(action)) {
            pendingDownloadAction = null
        }
    }

    /**
     * Checks whether the push payload asks for an auto-download.
     */
    private fun isAutoDownloadPush(
        action: String?,
        messageData: Map<String, String>
    ): Boolean {
        // The "apps" entry, when present, decides on its own, and the action string is ignored.
        // Invalid JSON there throws and is caught by processPush.
        val apps = messageData["apps"]
        val appsObject =
            if (apps != null) JSONObject(
                apps
            ) else null
        if (appsObject != null) {
            // Example: an "apps" value of {"content-available":1} counts as an auto-download push;
            // 0 or a missing key does not.
            val autoDownloadPush = appsObject.optInt("content-available", 0) == 1
            log("isAutoDownloadPush | appsObject result (isAutoDownloadPush:$autoDownloadPush)")
            return autoDownloadPush
        } else if (action != null && action.contains("download")) {
            val autoDownloadPush =
                (action.contains("pdfDocumentIds")
                        || action.contains("pdfPlaceIds"))
            log("isAutoDownloadPush | ACTION result (isAutoDownloadPush:$autoDownloadPush)")
            return autoDownloadPush
        }
        return false
    }


    private fun startDownloadWorker(action: DownloadSelection?): Boolean {
        log("startDownloadWorker (action:$action, state:" + App.get().currentAppContext + ")")
        if (action == null || App.get().currentAppContext == null || !App.get().currentAppContext.allUpToDate() ) {
            return false
        }
        val taskTag = "AutoDownloadWorker"
        val startMessage = "start(action=$action)"
        if (DBG) Timber.tag(TAG).d(startMessage)
        // Check for mobile network and set constraint manually.
        val networkType: NetworkType
        val allowMobileNetwork = App.get().downloadPolicy.isMobileNetworkAllowed
        // Without mobile-network permission, the job waits for an unmetered connection; otherwise
        // any connected network will do.
        networkType = if (!allowMobileNetwork) {
            NetworkType.UNMETERED
        } else {
            NetworkType.CONNECTED
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .build()

        // The worker receives the selection's latest document ids under "kIssueIdsArray".
        val inputData = workDataOf("kIssueIdsArray" to action.collectLatestDocIds())
        val workRequest = OneTimeWorkRequestBuilder<AutoDownloadWorker>()
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()
        // With KEEP, a request is dropped while a job named "AutoDownloadWorker" is still pending
        // or running. The method still returns true, and the caller then clears its selection.
        WorkManager
            .getInstance(App.get().applicationContext)
            .enqueueUniqueWork(taskTag, ExistingWorkPolicy.KEEP, workRequest)


        return true
    }

    open fun createAutoDownloadInitNotification(): NotificationCompat.Builder {
        val builder = defaultNotificationBuilder
        // Starts from the shared builder, so the notification is ongoing; the default app-start
        // intent is removed.
        builder
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInit)
            .setTicker(ResourceUtils.getString(R.string.autoDownloadNotifyInitializing))
            .setContentText(ResourceUtils.getString(R.string.autoDownloadNotifyInitializing))
            .setContentIntent(null)
        return builder
    }

    open fun createAutoDownloadProgressNotification(
        issue: Issue
    ): NotificationCompat.Builder {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val text = App.get().getString(
            R.string.autoDownloadNotifyDownloading,
            dateFormat.format(issue.releaseDate)
        )
        val builder = defaultNotificationBuilder
        builder
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInProgress)
            .setTicker(text)
            .setContentText(text)
        return builder
    }

    open fun createAutoDownloadFinishedNotification(
        downloadedIssues: List<Issue>,
        failedIssues: List<Issue>
    ): NotificationCompat.Builder {
        val notificationText = StringBuilder()
        // The success line comes first and is followed by a newline even when no failure line
        // follows. With both lists empty, the text is empty.
        if (!downloadedIssues.isEmpty()) {
            val downloadDatesString = createDatesString(downloadedIssues)
            val text = App.get().getString(
                R.string.autoDownloadNotifyDownloadSuccess,
                downloadDatesString
            )
            notificationText.append(text).append("\n")
        }
        if (!failedIssues.isEmpty()) {
            val downloadFailedDatesString = createDatesString(failedIssues)
            val text = App.get().getString(
                R.string.autoDownloadNotifyDownloadFailed,
                downloadFailedDatesString
            )
            notificationText.append(text)
        }

        val textString = notificationText.toString()

        val builder = defaultNotificationBuilder
        builder
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadDone)
            .setTicker(textString)
            .setContentText(textString)
            .setOngoing(false)
            .setAutoCancel(true)
        return builder
    }

    protected fun createDatesString(issues: List<Issue>): String {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

        val buffer = StringBuilder()
        // Gives "A, B und C". A comma follows each date except the last two, and " und " precedes
        // the last date when there is more than one. For three issues: index 0 appends A and ", ",
        // index 1 appends B, and index 2 appends " und C". Two issues give "A und B", one gives
        // "A", and none gives an empty string.
        for (index in issues.indices) {
            val isLast = index == issues.size - 1
            if (isLast && issues.size > 1) {
                buffer.append(" und ")
            }
            val issue: Issue = issues[index]
            buffer.append(dateFormat.format(issue.releaseDate))
            if (index < issues.size - 2) {
                buffer.append(", ")
            }
        }
        return buffer.toString()
    }

    /**
     * A getter, so each access builds a fresh builder that callers may change freely. It defaults
     * to ongoing, with the app-start intent as its content intent.
     */
    private val defaultNotificationBuilder: NotificationCompat.Builder
        get() {
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                App.get(),
                autoDownloadChannelId
            )
            builder
                .setContentTitle(ResourceUtils.getString(com.cleverpush.R.string.app_name))
                .setContentIntent(
                    App.get().appLifecycle.getSimpleAppStartPendingIntent(
                        null
                    )
                )
                .setStyle(NotificationCompat.BigTextStyle())
                .setOngoing(true)
            return builder
        }

    private fun getAutoDownloadNotificationChannelId(): String {
        // No channel needed before Oreo.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Non-null here because the channel is built under the same version check. Before
            // Oreo, NotificationCompat ignores the channel id.
            autoDownloadChannel!!.id
        } else "miscellaneous"
    }


    private fun log(log: String?) {
        if (DBG) Timber.tag(TAG).d(log)
    }


}
