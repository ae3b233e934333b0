// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): a screen the user saw.
package com.snowplowanalytics.snowplow.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ScreenView extends AbstractEvent {
    public static final String SCHEMA = "iglu:com.snowplowanalytics.mobile/screen_view/jsonschema/1-0-0";

    private final String name;
    private final String id = UUID.randomUUID().toString();

    public ScreenView(String name) {
        this.name = name;
    }

    @Override
    public String getSchema() {
        return SCHEMA;
    }

    /**
     * Only name and id go out: this stub has no setters for the type, previous-screen and
     * transition fields that Snowplow's ScreenView adds when set.
     */
    @Override
    public Map<String, Object> getDataPayload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("name", name);
        payload.put("id", id);
        return payload;
    }
}
