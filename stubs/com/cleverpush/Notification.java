// Stands in for the CleverPush SDK (com.cleverpush): a push notification of the channel.
package com.cleverpush;

import org.json.JSONObject;

public class Notification {
    private final String id;
    private final String title;
    private final String text;
    private final String url;

    /**
     * Reads only these four fields; the SDK's Notification also carries more, such as icon and
     * media URLs.
     */
    public Notification(JSONObject json) {
        id = json.optString("_id", null);
        title = json.optString("title", null);
        text = json.optString("text", null);
        url = json.optString("url", null);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
