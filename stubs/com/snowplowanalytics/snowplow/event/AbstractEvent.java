// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): what all events share,
// their context entities.
package com.snowplowanalytics.snowplow.event;

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEvent implements Event {
    protected final List<SelfDescribingJson> contexts = new ArrayList<>();

    @Override
    public List<SelfDescribingJson> getContexts() {
        return contexts;
    }
}
