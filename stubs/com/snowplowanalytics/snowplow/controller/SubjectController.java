// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): the user a tracker's
// events are about.
package com.snowplowanalytics.snowplow.controller;

public class SubjectController {
    private volatile String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
