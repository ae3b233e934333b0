// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): creates the app's
// trackers.
package com.snowplowanalytics.snowplow;

import android.content.Context;

import com.snowplowanalytics.snowplow.configuration.Configuration;
import com.snowplowanalytics.snowplow.configuration.NetworkConfiguration;
import com.snowplowanalytics.snowplow.controller.TrackerController;

public final class Snowplow {
    private Snowplow() {
    }

    public static TrackerController createTracker(Context context, String namespace, NetworkConfiguration network,
                                                  Configuration... configurations) {
        // Context goes unused; the real tracker stores events through it.
        return new TrackerController(namespace, network, configurations);
    }
}
