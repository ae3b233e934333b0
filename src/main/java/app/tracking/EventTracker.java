package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's events ("login", "open_article", "download", ...) with their parameters in the
 * order given, the host's app parameters and the user id, as JSON to the host's events URL. Events
 * wait in the tracker's preferences until the server takes them, so none is lost while the URL or
 * the network is missing.
 */
public class EventTracker {

    public static final String TAG = "EventTracker";

    private static final String PREFS_NAME = "p4pEventTracker";
    private static final String PREF_PENDING = "pendingEvents";
    // The oldest events are dropped beyond this many.
    private static final int MAX_PENDING = 500;

    private static EventTracker instance;

    /**
     * Null until a Builder has started the tracker.
     */
    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * With honorOptOut, events are dropped while TrackingManager says tracking is disabled.
     */
    public static Builder create(Context context, TrackerHost host, boolean honorOptOut) {
        return new Builder(context, host, honorOptOut);
    }

    public static class Builder {
        private final Context context;
        private final TrackerHost host;
        private final boolean honorOptOut;
        private String applicationId;
        private boolean debugLogging;
        private boolean multiProcess = true;

        Builder(Context context, TrackerHost host, boolean honorOptOut) {
            this.context = context.getApplicationContext();
            this.host = host;
            this.honorOptOut = honorOptOut;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDebugLogging(boolean debugLogging) {
            this.debugLogging = debugLogging;
            return this;
        }

        /**
         * The pending events are then kept in this process alone.
         */
        public Builder disableMultiProcess() {
            this.multiProcess = false;
            return this;
        }

        public EventTracker start() {
            instance = new EventTracker(this);
            // Events left from earlier runs go out first.
            instance.sender.execute(instance::send);
            return instance;
        }
    }

    private final TrackerHost host;
    private final boolean honorOptOut;
    private final String applicationId;
    private final boolean debugLogging;
    private final SharedPreferences prefs;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    // Events trimmed from the front of the pending list, guarded by prefs.
    private int dropped;

    @SuppressWarnings("deprecation")
    private EventTracker(Builder b) {
        host = b.host;
        honorOptOut = b.honorOptOut;
        applicationId = b.applicationId;
        debugLogging = b.debugLogging;
        prefs = b.context.getSharedPreferences(PREFS_NAME, b.multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public void trackEvent(String name, Object... params) {
        if (honorOptOut && TrackingManager.getInstance() != null && TrackingManager.getInstance().isDisabled()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event", name);
            event.put("ts", System.currentTimeMillis() / 1000L);
            event.put("application_id", applicationId);
            JSONArray values = new JSONArray();
            for (Object p : params) {
                values.put(p == null ? JSONObject.NULL : p);
            }
            event.put("params", values);
            Map<String, Object> appParams = new HashMap<>();
            try {
                event.put("user_id", host.getAppUserId());
                host.addAppParams(appParams);
            } catch (IllegalStateException e) {
                // no user id yet: the event goes without it
            }
            for (Map.Entry<String, Object> p : appParams.entrySet()) {
                event.put(p.getKey(), p.getValue());
            }
            if (debugLogging) {
                Log.d(TAG, "trackEvent: " + event);
            }
            synchronized (prefs) {
                JSONArray pending = pending();
                pending.put(event);
                while (pending.length() > MAX_PENDING) {
                    pending.remove(0);
                    dropped++;
                }
                prefs.edit().putString(PREF_PENDING, pending.toString()).apply();
            }
        } catch (JSONException e) {
            Log.w(TAG, "event not tracked: " + name, e);
            return;
        }
        sender.execute(this::send);
    }

    private JSONArray pending() {
        try {
            return new JSONArray(prefs.getString(PREF_PENDING, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Posts the pending events as one array; what the server took is removed, anything else waits
     * for the next event.
     */
    private void send() {
        String url = host.getEventsUrl();
        JSONArray batch;
        int droppedBefore;
        synchronized (prefs) {
            batch = pending();
            droppedBefore = dropped;
        }
        if (url == null || url.isEmpty() || batch.length() == 0) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "events kept, server answered " + code);
                    return;
                }
            } finally {
                conn.disconnect();
            }
            synchronized (prefs) {
                JSONArray rest = new JSONArray();
                JSONArray now = pending();
                int sent = Math.max(0, batch.length() - (dropped - droppedBefore));
                for (int i = sent; i < now.length(); i++) {
                    rest.put(now.get(i));
                }
                prefs.edit().putString(PREF_PENDING, rest.toString()).apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "events kept: " + e);
        }
    }
}
