// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): the app id a tracker
// marks its events with.
package com.snowplowanalytics.snowplow.configuration;

public class TrackerConfiguration implements Configuration {
    private final String appId;

    public TrackerConfiguration(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
