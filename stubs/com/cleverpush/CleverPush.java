// Stands in for the CleverPush SDK (com.cleverpush): the client of the push channel. It keeps the
// device's subscription and the topics it follows on the device, reads the channel's topics from
// the channel config at the endpoint the string cleverpush_api_endpoint names
// (GET <endpoint>/channel/<channelId>/config, its "channelTopics"; none while that string is empty),
// sends the subscription with its topics there (POST <endpoint>/subscription/sync/<channelId>), and
// hands the notifications the user opens to the registered listener.
package com.cleverpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cleverpush.listener.ChannelTopicsListener;
import com.cleverpush.listener.NotificationOpenedListener;
import com.cleverpush.listener.SubscribedListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.netzindianer.lr.R;

public class CleverPush {
    private static final String TAG = "CleverPush";
    private static final String KEY_SUBSCRIPTION_ID = "subscriptionId";
    private static final String KEY_TOPICS = "subscriptionTopics";
    private static final String KEY_TRACKING_CONSENT = "trackingConsent";
    private static CleverPush instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String channelId;
    private boolean initialized;
    private boolean trackingConsentRequired;
    private NotificationOpenedListener notificationOpenedListener;
    private SubscribedListener subscribedListener;
    private final List<NotificationOpenedResult> unhandledOpenedResults = new ArrayList<>();
    private Set<ChannelTopic> channelTopics;

    private CleverPush(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("cleverpush", Context.MODE_PRIVATE);
    }

    public static synchronized CleverPush getInstance(Context context) {
        if (instance == null) {
            instance = new CleverPush(context);
        }
        return instance;
    }

    public void init(String channelId, NotificationOpenedListener notificationOpenedListener) {
        init(channelId, notificationOpenedListener, null, true);
    }

    /**
     * With autoRegister the device subscribes at once; without it only subscribe() does. The
     * subscribed listener hears of the subscription as soon as there is one.
     */
    public synchronized void init(String channelId, NotificationOpenedListener notificationOpenedListener,
                                  SubscribedListener subscribedListener, boolean autoRegister) {
        if (!channelId.equals(this.channelId)) {
            channelTopics = null;
        }
        this.channelId = channelId;
        this.notificationOpenedListener = notificationOpenedListener;
        this.subscribedListener = subscribedListener;
        initialized = true;

        for (NotificationOpenedResult result : unhandledOpenedResults) {
            fireNotificationOpened(result);
        }
        unhandledOpenedResults.clear();

        if (isSubscribed() || autoRegister) {
            subscribe();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSubscribed() {
        return prefs.getString(KEY_SUBSCRIPTION_ID, null) != null;
    }

    /**
     * Unlike the CleverPush SDK, which gets the subscription id back from its server's sync, this
     * stub makes a random UUID on the device and keeps it in the preferences before any sync is
     * sent; no response is ever read.
     */
    public void subscribe() {
        String subscriptionId = prefs.getString(KEY_SUBSCRIPTION_ID, null);
        if (subscriptionId == null) {
            subscriptionId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SUBSCRIPTION_ID, subscriptionId).apply();
        }
        sync();
        final SubscribedListener listener = subscribedListener;
        final String id = subscriptionId;
        if (listener != null) {
            handler.post(() -> listener.subscribed(id));
        }
    }

    /**
     * This stub only keeps the flag, and nothing reads it or the consent that setTrackingConsent
     * stores; in the SDK a required consent holds back tracking until consent is given.
     */
    public void setTrackingConsentRequired(boolean required) {
        trackingConsentRequired = required;
    }

    public void setTrackingConsent(boolean consent) {
        prefs.edit().putBoolean(KEY_TRACKING_CONSENT, consent).apply();
    }

    public Set<String> getSubscriptionTopics() {
        return new HashSet<>(prefs.getStringSet(KEY_TOPICS, Collections.emptySet()));
    }

    public void setSubscriptionTopics(String[] topicIds) {
        prefs.edit().putStringSet(KEY_TOPICS, new HashSet<>(Arrays.asList(topicIds))).apply();
        if (isSubscribed()) {
            sync();
        }
    }

    /** Sends the subscription and its topics to the channel (POST <endpoint>/subscription/sync/<channelId>). */
    private void sync() {
        final String endpoint = context.getString(R.string.cleverpush_api_endpoint);
        if (endpoint.isEmpty() || channelId == null) {
            return;
        }
        final String body;
        try {
            body = new JSONObject().put("subscriptionId", prefs.getString(KEY_SUBSCRIPTION_ID, null))
                    .put("topics", new JSONArray(getSubscriptionTopics())).toString();
        } catch (Exception e) {
            return;
        }
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/subscription/sync/" + channelId).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(body.getBytes("UTF-8"));
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "subscription sync: " + e);
            }
        });
    }

    public boolean hasSubscriptionTopic(String topicId) {
        return getSubscriptionTopics().contains(topicId);
    }

    /**
     * The listener gets the topics on the main thread; an empty set when the channel config can't
     * be read.
     */
    public void getAvailableTopics(ChannelTopicsListener listener) {
        executor.execute(() -> {
            String endpoint = context.getString(R.string.cleverpush_api_endpoint);
            if (channelTopics == null && !endpoint.isEmpty()) {
                try {
                    channelTopics = readTopics(new JSONObject(get(endpoint + "/channel/" + channelId + "/config")));
                } catch (Exception e) {
                    Log.w(TAG, "channel config: " + e);
                }
            }
            Set<ChannelTopic> topics = channelTopics != null ? channelTopics : Collections.emptySet();
            handler.post(() -> listener.ready(topics));
        });
    }

    /**
     * Before init, the results wait for the listener that init registers.
     */
    public synchronized void fireNotificationOpened(NotificationOpenedResult result) {
        final NotificationOpenedListener listener = notificationOpenedListener;
        if (listener == null) {
            unhandledOpenedResults.add(result);
        } else {
            handler.post(() -> listener.notificationOpened(result));
        }
    }

    private static Set<ChannelTopic> readTopics(JSONObject config) throws Exception {
        Set<ChannelTopic> topics = new LinkedHashSet<>();
        JSONArray array = config.optJSONArray("channelTopics");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject topic = array.getJSONObject(i);
            Map<String, Object> customData = null;
            JSONObject data = topic.optJSONObject("customData");
            if (data != null) {
                customData = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    customData.put(key, data.get(key));
                }
            }
            topics.add(new ChannelTopic(topic.getString("_id"), topic.optString("name"), customData));
        }
        return topics;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
