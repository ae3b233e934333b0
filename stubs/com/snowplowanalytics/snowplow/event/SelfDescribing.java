// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): an event of the app's
// own schema.
package com.snowplowanalytics.snowplow.event;

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson;

import java.util.HashMap;
import java.util.Map;

public class SelfDescribing extends AbstractEvent {
    private final SelfDescribingJson eventData;

    public SelfDescribing(SelfDescribingJson eventData) {
        this.eventData = eventData;
    }

    @Override
    public String getSchema() {
        return eventData.getSchema();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getDataPayload() {
        Object data = eventData.getData();
        return data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
    }
}
