/*
 * Abstract base for the app's lifecycle: subclasses implement the creation, session, refresh and
 * network callbacks, while this class keeps the shared state they report. The init result and the
 * content-refresh flag are stored first and then announced through EventPoster, so listeners that
 * query the getters see the new value. Dialog helpers cover a forced update, a load that fails
 * offline and a load served from cache; the first two end the app once their button is pressed.
 * Launch-intent and URL helpers read from the launch and app configuration.
 */
package app.lifecycle;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.p4p.core.BookmarkAction;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.LaunchHelper;

import app.web.DialogFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppLifecycle {

    public static final String TAG = "P4PLib2";
    /**
     * Null until setInitResult stores the context of a finished initialization.
     */
    protected AppContext mCurrentState;

    protected boolean mIsLoadedFromCache = false;

    /**
     * Atomic, so the flag can be set and read from different threads without locking.
     */
    private AtomicBoolean mContentRefreshInProgress = new AtomicBoolean(false);


    public abstract void onAppCreated();

    public abstract void onAppSessionStarted();

    public abstract void onAppSessionEnded();

    public abstract void onUserDataRefreshRequest();

    public abstract void onNetworkStateChanged(NetworkPolicy.ConnectionType connectionType);


    public synchronized AppContext getCurrentState() {
        return mCurrentState;
    }

    /**
     * returns the default launch intent of the app.
     *
     * @return null if there is none, otherwise the intent to start the app.
     */
    public Intent getDefaultAppLaunchIntent() {
        final LaunchHelper.LaunchConfig conf = LaunchHelper.getLaunchConfig();
        if (conf.hasIntent()) {
            return conf.getIntent();
        } else {
            return null;
        }
    }

    /**
     * simple pending intent to start the App, optionally opening the given deep link.
     *
     * @return null if no launch intent is available.
     */
    public PendingIntent getSimpleAppStartPendingIntent(final String deepLink) {
        final Intent intent = getDefaultAppLaunchIntent();
        if (intent == null)
            return null;

        // With a deep link, the launch intent becomes a VIEW intent that carries the link as its
        // data; without one, it starts the app plainly.
        if (deepLink != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deepLink));
        }

        // The request code is fixed at 3000. Android reuses an existing pending intent whose
        // request code and intent match, and the data URI counts in that match, so each deep link
        // gets its own. FLAG_IMMUTABLE keeps the receiver from altering the intent.
        return PendingIntent.getActivity(App.get(), 3000, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    public void setContentRefreshInProgress(boolean progress) {
        mContentRefreshInProgress.set(progress);
        EventPoster.post("evContentRefreshInProgress", progress);
    }


    public boolean isContentRefreshInProgress() {
        return mContentRefreshInProgress.get();
    }


    protected void setInitResult(AppContext context) {
        mCurrentState = context;
        EventPoster.post("evAppInitDone",
                mCurrentState);
    }


    protected void setForcedUpadteState(String msg, String confirm, final String url) {

        DialogFactory.DialogBuilder builder = App.get().getDialogFactory()
                .createFromText(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(confirm,
                new BookmarkAction() {

                    @Override
                    public void execute() {
                        try {
                            Intent i = new Intent(
                                    Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri
                                    .parse(url));
                            App.get().getCurrentActivity()
                                    .startActivity(i);
                        } catch (Throwable t) {
                            // no activity able to open the url
                        }
                        // Runs after the try block, so the app exits whether or not the link could
                        // be opened.
                        App.get().getSession()
                                .exitApp();
                    }
                });
        builder.show();
    }

    protected void setUnableToLoadWithoutConnectionState(final String msg, String buttonLabel) {
        App.log(TAG, "unableToLoadWithoutConnectionState");

        DialogFactory.DialogBuilder builder = App.get()
                .getDialogFactory().createFromText(msg);
        builder.setPositiveButton(buttonLabel,
                new BookmarkAction() {
                    @Override
                    public void execute() {
                        App.get().getSession().exitApp();
                    }
                });
        builder.show();
    }

    protected void setAppLoadedFromCacheState(String msg, String buttonLabel) {
        App.log(TAG, "appLoadedFromCacheState");

        DialogFactory.DialogBuilder builder = App.get().getDialogFactory()
                .createFromText(msg);
        // No action is attached to the button, and the app keeps running.
        builder.setPositiveButton(buttonLabel, null);
        builder.show();
        // Stays true until resetLoadedFromCacheState is called.
        mIsLoadedFromCache = true;
    }

    protected void resetLoadedFromCacheState() {
        mIsLoadedFromCache = false;
    }


    public boolean isLoadedFromCache() {
        return mIsLoadedFromCache;
    }

    /**
     * Base and path are joined as they are, with no separator added, so the slash must come from
     * one of the two configured values.
     */
    public String getP4PAppDataUrl() {
        return getP4PBaseUrl()
                + App.get().getAppConfig()
                .getP4pAppDataUrlPath();
    }

    public String getP4PBaseUrl() {
        return App.get().getAppConfig().getPlatformBaseUrlProd();
    }


}
