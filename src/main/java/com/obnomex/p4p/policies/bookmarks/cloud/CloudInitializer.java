/*
 * Refreshes the CloudManager once both a user id and an app context exist. The constructor runs
 * the check at once and checks again on user id and app init events. The refresh is queued on the
 * app's scheduled executor.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;

import app.cloud.CloudManager;
import app.appid.AppIdManager;

import java.util.List;

public class CloudInitializer extends EventAccumulator {

    public CloudInitializer() {
        super(2000L, "evUserIdEstablished", "evUserIdChanged", "evAppInitDone");
        // The events argument is never read, so null is acceptable here.
        onAccumulatedEvents(null);
    }

    @Override
    public void onAccumulatedEvents(List<AccumulatedEvent> events) {
        final AppIdManager.UserId t = App.get().getAppIdManager().getUserId();
        if (App.get().getCurrentAppContext() == null || t == null) {
            // Postponed until app init is done...
            return;
        }

        processingStarted();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Parsed as (t != null && t.isChanged()) || !CloudManager.isReady(), so an unready
                // manager is refreshed even for an unchanged user.
                if (t != null && t.isChanged() || !CloudManager.isReady()) {
                    App.log("P4PLib2", "Performing CloudManager.init() for " + t);
                    CloudManager.refresh();
                }
            }
        };

        App.get().getScheduledExecutor().execute(task);
        processingDone();
    }

}
