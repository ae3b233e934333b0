/*
 * Keeps one on/off tracking flag in private shared preferences so the choice survives restarts,
 * and tells every registered listener whenever it is set. init must run before getInstance returns
 * an instance. isEnabled reads the preference on every call instead of caching it.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the user's tracking choice across starts. Tracking stays off until it is enabled (by the
 * consent), and every switch is told to the listeners.
 */
public class TrackingManager {

    public interface TrackingListener {
        void onTrackingEnabled();
        void onTrackingDisabled();
    }

    private static final String PREFS_NAME = "p4pTracking";
    private static final String PREF_ENABLED = "trackingEnabled";

    /**
     * Null until init runs; calling init again replaces it, and listeners added to the old
     * instance are dropped.
     */
    private static TrackingManager instance;

    public static void init(Context context) {
        instance = new TrackingManager(context.getApplicationContext());
    }

    public static TrackingManager getInstance() {
        return instance;
    }

    private final SharedPreferences prefs;
    private final List<TrackingListener> listeners = new CopyOnWriteArrayList<>();

    private TrackingManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addTrackingListener(TrackingListener listener) {
        listeners.add(listener);
    }

    public boolean isEnabled() {
        // An absent preference reads as false, so tracking is off on a fresh install.
        return prefs.getBoolean(PREF_ENABLED, false);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public void enableTracking() {
        setEnabled(true);
    }

    public void disableTracking() {
        setEnabled(false);
    }

    @SuppressLint("ApplySharedPref")
    private void setEnabled(boolean enabled) {
        // commit writes synchronously before the listeners run, so a listener that calls isEnabled
        // already sees the new value. Listeners are told on every call, even when the value is
        // unchanged.
        prefs.edit().putBoolean(PREF_ENABLED, enabled).commit();
        for (TrackingListener listener : listeners) {
            if (enabled) {
                listener.onTrackingEnabled();
            } else {
                listener.onTrackingDisabled();
            }
        }
    }
}
