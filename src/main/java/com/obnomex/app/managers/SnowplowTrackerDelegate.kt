/*
 * Forwards screen views, self-describing events and user ids to two Snowplow trackers stored on
 * the AnalyticsTracker2 manager, sending each call to both. initTrackers builds the trackers with
 * appId and driveAppId as the collector endpoints, separate emitter settings and a shared tracker
 * configuration. Events sent before that reach no tracker, because calls on null trackers are
 * skipped. Each tracking call returns early when the manager reports tracking disabled.
 */
package com.obnomex.app.managers

import android.app.Application
import com.snowplowanalytics.snowplow.Snowplow
import com.snowplowanalytics.snowplow.configuration.EmitterConfiguration
import com.snowplowanalytics.snowplow.configuration.NetworkConfiguration
import com.snowplowanalytics.snowplow.configuration.TrackerConfiguration
import com.snowplowanalytics.snowplow.event.ScreenView
import com.snowplowanalytics.snowplow.event.SelfDescribing
import com.snowplowanalytics.snowplow.network.HttpMethod
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson

class SnowplowTrackerDelegate(
    val manager: AnalyticsTracker2,
    val application: Application,
    val appId: String,
    val dwhEmitterConfig: EmitterConfiguration,
    val dataConfig: TrackerConfiguration,
    val driveAppId: String,
    val driveEmitterConfig: EmitterConfiguration,
) : AnalyticsTracker {

    override fun trackScreen(title: String) {
        if (!manager.isTrackingEnabled) return
        manager.primaryTracker?.track(ScreenView(title))
        manager.secondaryTracker?.track(ScreenView(title))
    }

    override fun track(schema: String, data: Map<String, *>, contexts: List<Map<String, Any?>>) {
        if (!manager.isTrackingEnabled) return
        val selfDescribingDict = SelfDescribingJson(schema, data)
        val event = SelfDescribing(selfDescribingDict)
        for (ctxJson in contexts) {
            // A context entry needs a String schema and non-null data, so an entry whose schema is
            // a number or whose data is missing is dropped without notice.
            val ctx: Any? = ctxJson["schema"]
            val ctxEntity = ctxJson["data"]
            if(ctx is String && ctxEntity != null) {
                val baseCtx = SelfDescribingJson(ctx, ctxEntity)
                // Each valid entry is sent along with the event as one of its contexts.
                event.contexts += baseCtx
            }
        }
        // Log message is built but never emitted.
        "trackSelfDescribingEvent() | event: ${event.dataPayload}"
        manager.primaryTracker?.track(event)
        manager.secondaryTracker?.track(event)
    }

    fun initTrackers(env: Environment2) {
        // The namespaces dwhTracker and driveTracker keep the two tracker instances apart within
        // Snowplow.
        manager.primaryTracker = Snowplow
            .createTracker(
                application.applicationContext,
                "dwhTracker",
                NetworkConfiguration(
                 appId,
                    HttpMethod.POST
                ),
                dwhEmitterConfig,
                dataConfig
            )
        // Screen context follows the tracking flag as it is at creation time, and later changes to
        // the flag don't update it.
        manager.primaryTracker?.setScreenContext(manager.isTrackingEnabled)
        manager.secondaryTracker = Snowplow
            .createTracker(
                application.applicationContext,
                "driveTracker",
                NetworkConfiguration(
                    driveAppId,
                    HttpMethod.POST
                ),
                driveEmitterConfig,
                dataConfig
            )
        manager.secondaryTracker?.setScreenContext(manager.isTrackingEnabled)
    }

    override fun identify(userId: String) {
        if (!manager.isTrackingEnabled) return
        manager.primaryTracker?.subject?.setUserId(userId)
        manager.secondaryTracker?.subject?.setUserId(userId)
    }

    override fun unidentify() {
        if (!manager.isTrackingEnabled) return
        // Passing null clears the user id on each tracker's subject.
        manager.primaryTracker?.subject?.setUserId(null)
        manager.secondaryTracker?.subject?.setUserId(null)
    }

}
