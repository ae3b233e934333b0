// Stands in for Firebase Crashlytics (com.google.firebase.crashlytics), whose served versions need the
// build id that the Crashlytics Gradle plugin writes into the app: the crash reporter of the default
// Firebase app, keeping whether collection is on (kept across starts).
package com.google.firebase.crashlytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final SharedPreferences prefs;

    private FirebaseCrashlytics(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("firebase_crashlytics_collection_enabled", enabled).apply();
    }
}
