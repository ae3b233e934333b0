// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): data with the schema
// that describes it.
package com.snowplowanalytics.snowplow.payload;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SelfDescribingJson {
    private final String schema;
    private final Object data;

    public SelfDescribingJson(String schema, Object data) {
        this.schema = schema;
        this.data = data;
    }

    public String getSchema() {
        return schema;
    }

    public Object getData() {
        return data;
    }

    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("schema", schema);
        map.put("data", data);
        return map;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("schema", schema).put("data", JSONObject.wrap(data)).toString();
        } catch (Exception e) {
            return "{\"schema\":" + JSONObject.quote(schema) + "}";
        }
    }
}
