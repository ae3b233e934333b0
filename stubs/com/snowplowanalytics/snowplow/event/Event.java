// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): an event to track,
// with the context entities sent along.
package com.snowplowanalytics.snowplow.event;

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson;

import java.util.List;
import java.util.Map;

public interface Event {
    List<SelfDescribingJson> getContexts();

    String getSchema();

    Map<String, Object> getDataPayload();
}
