/*
 * Keeps one media-browser connection per activity and hands the resulting MediaControllerCompat to
 * registered listeners. The static methods look up, or lazily create, an ActivityMediaController
 * in a weak map keyed by activity. That entry is dropped again when the activity's lifecycle
 * reports ON_DESTROY. connect or connectWithCallback must come first, because it builds the
 * browser, router and route selector that start and stop dereference. When the browser connects,
 * the controller is bound to the activity, every queued controller callback is registered and
 * every listener is notified. Between start and stop, the router also discovers remote-playback
 * routes.
 */
package com.obnomex.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class MediaControllerManager {

    public static final String TAG = "a";

    public interface MediaControllerCallback {
        void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller);

        void onMediaControllerRemoved(AppCompatActivity activity);
    }

    /**
     * Weak keys let an activity be collected even if its ON_DESTROY observer never ran. Entries
     * are created only through getSession.
     */
    private static WeakHashMap<AppCompatActivity, ActivityMediaController> sessions = new WeakHashMap<>();

    private static ActivityMediaController getSession(AppCompatActivity activity) {
        ActivityMediaController session = sessions.get(activity);
        if (session == null) {
            session = new ActivityMediaController(activity);

            sessions.put(activity, session);
            // The observer is added only when the session is first created, so each activity gets
            // a single cleanup observer.
            activity.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        sessions.remove(source);
                    }
                }
            });
        }

        return session;
    }

    /**
     * Connects with no listener or controller callback; these can be attached later with
     * addCallbacks once the session exists.
     */
    public static void connect(AppCompatActivity activity, Bundle savedInstanceState, Class<? extends BaseMediaBrowserService> mediaServiceClass) {
        getSession(activity).connect(mediaServiceClass, null, null);
    }

    public static void connectWithCallback(AppCompatActivity activity, Bundle savedInstanceState, Class<? extends BaseMediaBrowserService> mediaServiceClass, MediaControllerCallback callback, MediaControllerCompat.Callback controllerCallback) {
        getSession(activity).connect(mediaServiceClass, callback, controllerCallback);
    }

    /**
     * Only forgets the session: it neither disconnects the browser nor removes the route callback,
     * so a live connection must be stopped through stop beforehand.
     */
    public static void release(AppCompatActivity activity) {
        sessions.remove(activity);
    }

    public static void enableVolumeControl(AppCompatActivity activity) {
        getSession(activity).enableVolumeControl();
    }

    public static void start(AppCompatActivity activity) {
        getSession(activity).start();
    }

    public static void stop(AppCompatActivity activity) {
        getSession(activity).stop();
    }

    /**
     * Unlike the other entry points this never creates a session, so callbacks added before
     * connect are ignored.
     */
    public static void addCallbacks(FragmentActivity activity, MediaControllerCallback listener, MediaControllerCompat.Callback callback) {
        ActivityMediaController controller = sessions.get(activity);
        if (controller != null) {
            controller.addCallbacks(listener, callback);
        }
    }

    public static void removeCallbacks(FragmentActivity activity, MediaControllerCallback listener, MediaControllerCompat.Callback callback) {
        ActivityMediaController controller = sessions.get(activity);
        if (controller != null) {
            controller.removeCallbacks(listener, callback);
        }
    }

    private static class ActivityMediaController {
        private AppCompatActivity activity;
        private MediaControllerCompat controller = null;
        /**
         * Controller callbacks are held strongly in a list. Listeners are weak keys of a map used
         * as a set, so a listener nothing else references can vanish without removeCallbacks.
         */
        private List<MediaControllerCompat.Callback> controllerCallbacks = new ArrayList<>();
        private WeakHashMap<MediaControllerCallback, Void> listeners = new WeakHashMap<>();

        private MediaBrowserCompat browser;

        /**
         * Cast stuff
         */
        private MediaRouter router;
        private MediaRouteSelector selector;
        private RemotePlaybackClient remotePlayer;
        private MediaRouter.RouteInfo selectedRoute;

        public ActivityMediaController(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Each call builds a new browser and selector, replacing the previous ones. Callbacks
         * passed here accumulate and are registered once the browser reports a connection.
         */
        protected synchronized void connect(Class mediaServiceClass, MediaControllerCallback listener, MediaControllerCompat.Callback callback) {
            if (callback != null) {
                controllerCallbacks.add(callback);
            }
            if (listener != null) {
                listeners.put(listener, null);
            }

            browser = new MediaBrowserCompat(activity, new ComponentName(activity, mediaServiceClass), browserCallback, null);

            router = MediaRouter.getInstance(this.activity);

            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            // While started, only routes offering the remote-playback control category are
            // discovered.
            builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
            selector = builder.build();
        }

        protected void enableVolumeControl() {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Callback for receiving information about connection to the media service

        private final MediaBrowserCompat.ConnectionCallback browserCallback =
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // The session token from the service yields a controller. The controller
                        // is also installed as the activity's media controller, so the activity's
                        // media controls reach it.
                        try {
                            MediaSessionCompat.Token token = browser.getSessionToken();
                            controller = new MediaControllerCompat(activity, token);
                            MediaControllerCompat.setMediaController(activity, controller);

                            // Locked so that addCallbacks or removeCallbacks cannot change the
                            // callback list or listener set during iteration.
                            synchronized (ActivityMediaController.this) {
                                for (MediaControllerCompat.Callback callback : controllerCallbacks) {
                                    controller.registerCallback(callback);
                                }

                                for (MediaControllerCallback l : listeners.keySet()) {
                                    if (l != null) {
                                        l.onMediaControllerCreated(activity, controller);
                                    }
                                }
                            }
                        }
                        catch (Throwable e) {
                            // Any failure while wiring the controller drops the connection; a
                            // later start reconnects because the browser then reports not
                            // connected.
                            browser.disconnect();
                        }
                    }

                    @Override
                    public void onConnectionFailed() {
                    }

                    @Override
                    public void onConnectionSuspended() {
                        // Clears the activity's controller and tells listeners it is gone. The
                        // controller field keeps its old value until stop.
                        MediaControllerCompat.setMediaController(activity, null);
                        synchronized (ActivityMediaController.this) {
                            for (MediaControllerCallback l : listeners.keySet()) {
                                if (l != null) {
                                    l.onMediaControllerRemoved(activity);
                                }
                            }
                        }
                    }
                };

        public synchronized void start() {
            try {
                // Connecting only when not already connected makes repeated start calls harmless
                // for the browser. The route callback is added on every call.
                if (!browser.isConnected()) {
                    browser.connect();
                }
            }
            catch (Throwable e) {
            }

            router.addCallback(selector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        public synchronized void stop() {
            try {
                // Callbacks are unregistered so they stop receiving updates, but they stay in the
                // list and are registered again on the next connection.
                if (controller != null) {
                    for (MediaControllerCompat.Callback callback : controllerCallbacks) {
                        controller.unregisterCallback(callback);
                    }
                }
            }
            catch (Throwable e) {
            }

            controller = null;
            browser.disconnect();

            router.removeCallback(routeCallback);
        }

        /**
         * Duplicates are ignored. If a controller already exists, a new callback is registered at
         * once and the listener, if given, is notified immediately. A listener added without a new
         * callback is only notified on the next connection.
         */
        public synchronized void addCallbacks(MediaControllerCallback listener, MediaControllerCompat.Callback callback) {
            if (listener != null && !listeners.keySet().contains(listener)) {
                listeners.put(listener, null);
            }
            if (callback != null && !controllerCallbacks.contains(callback)) {
                controllerCallbacks.add(callback);

                if (controller != null) {
                    controller.registerCallback(callback);

                    if (listener != null) {
                        listener.onMediaControllerCreated(activity, controller);
                    }
                }
            }
        }

        /**
         * Each argument is handled independently; a removed callback is also unregistered from the
         * live controller when there is one.
         */
        public synchronized void removeCallbacks(MediaControllerCallback listener, MediaControllerCompat.Callback callback) {
            if (listener != null) {
                listeners.remove(listener);
            }
            if (callback != null) {
                controllerCallbacks.remove(callback);

                if (controller != null) {
                    controller.unregisterCallback(callback);
                }
            }
        }

        /**
         * Router stuff
         */
        private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
                Log.d(TAG, "onRouteSelected: route=" + info);
                // Selecting a remote-playback route creates a playback client bound to it; routes
                // of other categories are ignored.
                if (info.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                    // Switch to remote playback.
                    selectedRoute = info;
                    remotePlayer = new RemotePlaybackClient(activity.getBaseContext(), selectedRoute);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
                Log.d(TAG, "onRouteUnselected: route=" + info);
                if (info.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                    // Releases the client created in onRouteSelected before the next selection
                    // creates another.
                    if (selectedRoute != null && remotePlayer != null) {
                        remotePlayer.release();
                        remotePlayer = null;
                    }
                    selectedRoute = info;
                }
            }
        };
    }
}
