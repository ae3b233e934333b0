// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): a tracker. It turns
// each event into the tracker protocol's payload, keeps it, and sends what it keeps to the
// collector on a background thread (POST <endpoint>/com.snowplowanalytics.snowplow/tp2 in batches,
// or GET <endpoint>/i one by one); what the collector does not take stays for the next send.
package com.snowplowanalytics.snowplow.controller;

import android.net.Uri;
import android.util.Log;

import com.snowplowanalytics.snowplow.configuration.Configuration;
import com.snowplowanalytics.snowplow.configuration.EmitterConfiguration;
import com.snowplowanalytics.snowplow.configuration.NetworkConfiguration;
import com.snowplowanalytics.snowplow.configuration.TrackerConfiguration;
import com.snowplowanalytics.snowplow.event.Event;
import com.snowplowanalytics.snowplow.network.HttpMethod;
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackerController {
    private static final String TAG = "SnowplowTracker";
    private static final String PAYLOAD_SCHEMA = "iglu:com.snowplowanalytics.snowplow/payload_data/jsonschema/1-0-4";
    private static final String EVENT_SCHEMA = "iglu:com.snowplowanalytics.snowplow/unstruct_event/jsonschema/1-0-0";
    private static final String CONTEXTS_SCHEMA = "iglu:com.snowplowanalytics.snowplow/contexts/jsonschema/1-0-1";

    private final String namespace;
    private final String endpoint;
    private final HttpMethod method;
    private String appId = "";
    private int emitRange = 150;
    private final SubjectController subject = new SubjectController();
    /**
     * Events are held in memory only, so those not yet sent are lost when the process ends; the
     * real tracker keeps them in a SQLite database on the device.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    private final ExecutorService emitter = Executors.newSingleThreadExecutor();
    private volatile boolean tracking = true;
    private volatile boolean screenContext = true;

    public TrackerController(String namespace, NetworkConfiguration network, Configuration... configurations) {
        this.namespace = namespace;
        String url = network.getEndpoint();
        this.endpoint = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;
        this.method = network.getMethod();
        for (Configuration configuration : configurations) {
            if (configuration instanceof TrackerConfiguration) {
                appId = ((TrackerConfiguration) configuration).getAppId();
            } else if (configuration instanceof EmitterConfiguration) {
                emitRange = ((EmitterConfiguration) configuration).getEmitRange();
            }
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public SubjectController getSubject() {
        return subject;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean getScreenContext() {
        return screenContext;
    }

    /** Whether the events carry the screen they were tracked on; kept, no screens are recorded. */
    public void setScreenContext(boolean screenContext) {
        this.screenContext = screenContext;
    }

    /** Events tracked while paused are dropped. */
    public void pause() {
        tracking = false;
    }

    public void resume() {
        tracking = true;
    }

    /** Returns the event's id, or null while paused. */
    public UUID track(Event event) {
        if (!tracking) {
            return null;
        }
        UUID eventId = UUID.randomUUID();
        try {
            // Event and entity JSON always go unencoded as ue_pr and co, and the tracker version
            // is a fixed value; the real tracker by default base64-encodes them into ue_px and cx,
            // and sends its own version string.
            JSONObject payload = new JSONObject()
                    .put("e", "ue")
                    .put("eid", eventId.toString())
                    .put("dtm", String.valueOf(System.currentTimeMillis()))
                    .put("tna", namespace)
                    .put("aid", appId)
                    .put("p", "mob")
                    .put("tv", "andr-stub")
                    .put("ue_pr", new JSONObject().put("schema", EVENT_SCHEMA).put("data",
                            new JSONObject().put("schema", event.getSchema()).put("data", JSONObject.wrap(event.getDataPayload()))).toString());
            if (subject.getUserId() != null) {
                payload.put("uid", subject.getUserId());
            }
            // Only the event's own entities go along; the real tracker by default also attaches
            // session, platform and application entities.
            if (!event.getContexts().isEmpty()) {
                JSONArray contexts = new JSONArray();
                for (SelfDescribingJson context : event.getContexts()) {
                    contexts.put(new JSONObject(context.toString()));
                }
                payload.put("co", new JSONObject().put("schema", CONTEXTS_SCHEMA).put("data", contexts).toString());
            }
            synchronized (pending) {
                pending.add(payload);
            }
        } catch (Exception e) {
            Log.w(TAG, "event not tracked: " + e);
            return null;
        }
        emitter.execute(this::emit);
        return eventId;
    }

    private void emit() {
        List<JSONObject> batch;
        synchronized (pending) {
            batch = new ArrayList<>(pending.subList(0, Math.min(emitRange, pending.size())));
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            String stm = String.valueOf(System.currentTimeMillis());
            if (method == HttpMethod.GET) {
                for (JSONObject payload : batch) {
                    Uri.Builder uri = Uri.parse(endpoint + "/i").buildUpon().appendQueryParameter("stm", stm);
                    for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        uri.appendQueryParameter(key, payload.getString(key));
                    }
                    send("GET", uri.build().toString(), null);
                    sent(payload);
                }
            } else {
                JSONArray data = new JSONArray();
                for (JSONObject payload : batch) {
                    data.put(new JSONObject(payload.toString()).put("stm", stm));
                }
                send("POST", endpoint + "/com.snowplowanalytics.snowplow/tp2",
                        new JSONObject().put("schema", PAYLOAD_SCHEMA).put("data", data).toString());
                for (JSONObject payload : batch) {
                    sent(payload);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "events kept for the next send: " + e);
        }
    }

    private void sent(JSONObject payload) {
        synchronized (pending) {
            pending.remove(payload);
        }
    }

    private static void send(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("collector answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
