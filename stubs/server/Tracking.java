package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the analytics collectors the app's
 * trackers send to (config.properties SNOWPLOW_DWH_URL and SNOWPLOW_DRIVE_URL, /snowplow/<name>).
 * A collector takes the tracker protocol's POSTs (<name>/com.snowplowanalytics.snowplow/tp2, a
 * payload_data batch) and keeps the events while the server runs; GET <name>/events lists them.
 * The app's own event batches (EventTracker: a JSON array POSTed to the app data's p4plifeApiUrl)
 * are kept as the collector "life".
 */
final class Tracking {

    private final Map<String, List<Object>> events = new HashMap<>();

    synchronized Map<String, Object> handle(String path, String body) {
        int slash = path.indexOf('/');
        if (slash <= 0) return null;
        String collector = path.substring(0, slash);
        List<Object> kept = events.computeIfAbsent(collector, k -> new ArrayList<>());
        Map<String, Object> r = new LinkedHashMap<>();
        switch (path.substring(slash + 1)) {
            case "com.snowplowanalytics.snowplow/tp2":
                if (body == null || body.isEmpty()) return null;
                kept.addAll(Json.array(Json.object(Json.parse(body)).get("data")));
                return r;
            case "events":
                r.put("events", new ArrayList<>(kept));
                return r;
            default:
                return null;
        }
    }

    synchronized Map<String, Object> life(String body) {
        if (body == null || body.isEmpty()) return null;
        events.computeIfAbsent("life", k -> new ArrayList<>()).addAll(Json.array(Json.parse(body)));
        return new LinkedHashMap<>();
    }
}
