package com.obnomex.app.managers

import android.app.Application
import d.f.b.a
import d.f.b.b.e_2
import d.f.b.b.n
import d.f.b.b.p
import d.f.b.f.j
import d.f.b.f.l
import d.f.b.h.d_2
import d.f.b.i.b_2

class SnowplowTrackerDelegate(
    val manager: AnalyticsTracker2,
    val application: Application,
    val appId: String,
    val dwhEmitterConfig: p,
    val dataConfig: n,
    val driveAppId: String,
    val driveEmitterConfig: p,
) : AnalyticsTracker {

    override fun trackScreen(title: String) {
        // While tracking is disabled nothing reaches either tracker.
        if (!manager.isTrackingEnabled) return
        // Both trackers get the same call, and a tracker that is still null is skipped.
        manager.primaryTracker?.h(j(title))
        manager.secondaryTracker?.h(j(title))
    }

    override fun track(schema: String, data: Map<String, *>, contexts: List<Map<String, Any>>) {
        if (!manager.isTrackingEnabled) return
        val selfDescribingDict = b_2(schema, data)
        val event = l(selfDescribingDict)
        // Entries without a String "schema" or a non-null "data" are ignored.
        for (ctxJson in contexts) {
            val ctx: Any? = ctxJson["schema"]
            val ctxEntity = ctxJson["data"]
            if(ctx is String && ctxEntity != null) {
                val baseCtx = b_2(ctx, ctxEntity)
                // The combined value is discarded; the event itself is left unchanged.
                event.f() + baseCtx
            }
        }
        // Log message is built but never emitted.
        "trackSelfDescribingEvent() | event: ${event.g()}"
        manager.primaryTracker?.h(event)
        manager.secondaryTracker?.h(event)
    }

    /**
     * Until this runs both trackers are null, so the track, identify and unidentify calls do
     * nothing.
     */
    fun initTrackers(env: Environment) {
        manager.primaryTracker = a
            .a(
                application.applicationContext,
                "dwhTracker",
                e_2(
                 appId,
                    d_2.POST
                ),
                dwhEmitterConfig,
                dataConfig
            )
        // Each tracker receives isTrackingEnabled as it is when the tracker is created.
        manager.primaryTracker?.f(manager.isTrackingEnabled)
        // Same setup as the primary tracker but with the drive app id and emitter config;
        // dataConfig is shared.
        manager.secondaryTracker = a
            .a(
                application.applicationContext,
                "driveTracker",
                e_2(
                    driveAppId,
                    d_2.POST
                ),
                driveEmitterConfig,
                dataConfig
            )
        manager.secondaryTracker?.f(manager.isTrackingEnabled)
    }

    override fun identify(userId: String) {
        if (!manager.isTrackingEnabled) return
        manager.primaryTracker?.subject?.b(userId)
        manager.secondaryTracker?.subject?.b(userId)
    }

    override fun unidentify() {
        // Also skipped while tracking is disabled; null goes to the same subject call that
        // identify uses.
        if (!manager.isTrackingEnabled) return
        manager.primaryTracker?.subject?.b(null)
        manager.secondaryTracker?.subject?.b(null)
    }

}
