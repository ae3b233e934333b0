// Stands in for Firebase Analytics (com.google.firebase.analytics): the served version with the
// Kotlin extensions the app calls (22.1.0) is built on firebase-common 21, newer than the served
// firebase-messaging (22.0.0) fits, and it reports only through Play services. Keeps whether
// collection is on (kept across starts) and the app instance id that the collected data is filed
// under; resetting the data drops the id.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String KEY_ENABLED = "collectionEnabled";
    private static final String KEY_APP_INSTANCE_ID = "appInstanceId";
    private static FirebaseAnalytics instance;

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_ENABLED, enabled);
        if (enabled && !prefs.contains(KEY_APP_INSTANCE_ID)) {
            editor.putString(KEY_APP_INSTANCE_ID, UUID.randomUUID().toString());
        }
        editor.apply();
    }

    public void resetAnalyticsData() {
        prefs.edit().remove(KEY_APP_INSTANCE_ID).apply();
    }
}
