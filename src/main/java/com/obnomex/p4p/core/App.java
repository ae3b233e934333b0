/*
 * Application subclass that builds and holds the app-wide objects and exposes them through getters
 * and three equivalent static accessors. onCreate stores the instance, reads the configuration
 * from createAppConfig, finds the current process by pid and, on Android P and later, gives each
 * non-main process its own WebView data directory. Storage and tracking are set up in every
 * process, but only the main process goes on to build the policies, managers and model, mostly
 * through overridable create methods; in other processes the getters for those fields return null.
 * onCreate ends by checking the installed version and the manifest, then calls onAppCreated on the
 * lifecycle, id manager and access manager once every field is set. The executors and some helpers
 * are created lazily on first use.
 */
package com.obnomex.p4p.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudInitializer;
import com.obnomex.p4p.policies.images.glide.GlideImageLoader;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import app.cloud.CloudManager;
import app.cloud.OfflineCloudManagerFactory;
import app.issues.ObsoleteIssuesPolicy;
import app.access.PayLibAccessManager;
import app.appid.AppIdManager;
import app.appid.AppIdService;
import app.bookmarks.BookmarksManager;
import app.deeplink2.BuyLinkHandler;
import app.download.policy.BaseDownloadPolicy;
import app.download.policy.DownloadQueuePolicy;
import app.image.ImageLoader;
import app.issueopen.AboPurchaseOpener;
import app.issueopen.IssueOpener;
import app.lifecycle.AppLifecycle;
import app.core.model.CoreModel;
import app.notification.NotificationDispatcher;
import app.push2.PushChannelManager;
import app.push2.PushManager;
import app.session.SessionTracker;
import app.download.DownloadHolder;
import app.download.DownloadProvider;
import app.download.StorageProvider;
import app.notification.base.BaseNotification;
import app.notification.base.SimpleNotification;
import app.userissues.UserIssuesManager;
import app.web.DialogFactory;
import app.tracking.EventTracker;
import app.tracking.TrackerHost;
import app.tracking.TrackingManager;

import net.netzindianer.lr.R;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class App extends Application implements TrackerHost {
    /**
     * Created at the very start of onCreate, so it exists in every process.
     */
    private AppInitializer initializer;
    public AppInitializer getInitializer() {
        return initializer;
    }

    /* =============== */
    /* static access.. */
    private static App instance;
    public static App getInstance() {
        return instance;
    }
    public static App get() {
        return instance;
    }
    public static App instance() {
        return instance;
    }


    /* ==== */
    /* Time */
    public long currentTimeSeconds() {
        // Integer division drops the milliseconds, e.g. 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000L;
    }

    public Date getTruncatedDate(){
        Date currentTime = new Date();
        // Drops the milliseconds part of the current time, e.g. 12345 ms becomes 12000 ms.
        currentTime.setTime( (currentTime.getTime()/1000)*1000 );
        return currentTime;
    }



    /* ========== */
    /* App Config */
    private AppConfiguration appConfig;
    public AppConfiguration getAppConfig() {
        return appConfig;
    }



    /* ==================== */
    /* App version oriented */
    public String getVersionInfo() {
        // Needs appConfig, so it can only be used after createAppConfig has run in onCreate.
        return getString(R.string.fullAppVersionFormat,
                this.getAppConfig().getAppVersion(),
                getString(R.string.appRev),
                getString(R.string.p4pLibRev));
    }



    /* ======= */
    /* Session */
    private SessionTracker session = null;

    /**
     * The session is only created in the main process; elsewhere session is null and this call
     * throws NullPointerException.
     */
    public boolean isSessionActive() {
        return this.session.isSessionActive();
    }
    public final SessionTracker getSession(){
        return this.session;
    }
    public P4PBaseActivity getCurrentActivity() {
        return this.session.getCurrentActivity();
    }



    /* ============= */
    /* P4P Logging.. */
    public static void logDebug(String tag, String m) {
        // Only checks that the App instance exists, so it throws NullPointerException if called
        // before onCreate.
        Objects.requireNonNull(instance);
    }
    public static void log(String tag, String m) {
        logDebug(tag, m);
    }
    public static void W(String tag, String m, Throwable ex) {
        logWarning(tag, m, ex);
    }
    public static void logInfo(String tag, String m) {
        Objects.requireNonNull(instance);
    }
    public static void logWarning(String tag, String m, Throwable ex) {
        Objects.requireNonNull(instance);
        // An AssertionError passed as the cause is rethrown to the caller, so failed assertions
        // still stop execution; any other throwable is not rethrown.
        if (ex instanceof AssertionError) { throw (AssertionError) ex;}
    }

    public static void logError(String tag, String m, Throwable ex) {
        Objects.requireNonNull(instance);
        if (ex instanceof AssertionError) { throw (AssertionError) ex;}
    }



    /* ============= */
    /* Browser state */
    private AppLifecycle appLifecycle = null;
    public final AppLifecycle getAppLifecycle() {
        return appLifecycle;
    }
    /**
     * Null before createAppLifecycle has run and in every non-main process, where appLifecycle is
     * never set.
     */
    public AppContext getCurrentAppContext() {
        if (appLifecycle != null) {
            return appLifecycle.getCurrentState();
        }
        return null;
    }



    /* ========== */
    /* AppTracker */
    private AppTracker appTracker = null;
    public AppTracker getAppTracker() {
        return this.appTracker;
    }



    /* ======== */
    /* Policies */
    private PushManager pushManager;
    public PushManager getPushManager() {
        return this.pushManager;
    }

    private DownloadHolder downloadHolder;
    public DownloadHolder getDownloadHolder() {
        return downloadHolder;
    }

    private UserIssuesManager userIssuesManager;
    public final UserIssuesManager getUserIssuesManager() {
        return userIssuesManager;
    }

    private BaseDownloadPolicy downloadPolicy;
    public BaseDownloadPolicy getDownloadPolicy() {
        return downloadPolicy;
    }

    private ObsoleteIssuesPolicy obsoleteIssuesPolicy;
    public ObsoleteIssuesPolicy getObsoleteIssuesPolicy() {
        return this.obsoleteIssuesPolicy;
    }

    private StorageProvider storageProvider;
    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    private IssueOpener issueOpener;
    public IssueOpener getIssueOpener() {
        return issueOpener;
    }

    private BuyLinkHandler buyLinkHandler;
    public BuyLinkHandler getBuyLinkHandler() {
        return buyLinkHandler;
    }

    private DialogFactory dialogFactory;
    public DialogFactory getDialogFactory() {
        return this.dialogFactory;
    }
    public BaseNotification getNotification() {
        return this.notification;
    }

    private CoreModel coreModel;
    public CoreModel getCoreModel() {
        return coreModel;
    }

    private AppIdManager appIdManager;
    public AppIdManager getAppIdManager() {
        return appIdManager;
    }

    public String getAppUserId() {
        // Throws IllegalStateException while the id manager has no user id yet; addAppParams has
        // the same precondition.
        if (appIdManager.getUserId() != null) {
            return appIdManager.getUserId().udid;
        }
        throw new IllegalStateException();
    }

    private PayLibAccessManager accessManager;
    public PayLibAccessManager getAccessManager() {
        return accessManager;
    }

    private NotificationDispatcher notificationDispatcher;
    public NotificationDispatcher getNotificationDispatcher() {
        return this.notificationDispatcher;
    }


    private BaseNotification notification;

    private ImageLoader imageLoader;
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    private CloudInitializer cloudInitializer;
    private BookmarksManager bookmarksManager;
    public BookmarksManager getBookmarksManager() {
        return this.bookmarksManager;
    }

    private NetworkPolicy networkPolicy;
    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }



    /* ==================== */
    /* Executor boilerplate */
    protected ScheduledExecutorService scheduledExecutor;
    public ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            // Created on first call and then reused; the pool keeps two core threads.
            scheduledExecutor = Executors.newScheduledThreadPool(2);
        }
        return scheduledExecutor;
    }


    protected ScheduledExecutorService singleThreadExecutor;
    public ScheduledExecutorService getSingleThreadExecutor() {
        if (singleThreadExecutor == null) {
            // A single non-daemon thread at maximum priority, so scheduled tasks run one at a time
            // in submission order.
            singleThreadExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.setDaemon(false);
                    return t;
                }
            });
        }
        return singleThreadExecutor;
    }



    /* ============= */
    /* Process stuff */
    private String processName;
    public boolean isMainProcess() {
        // processName is set in onCreate; when the process lookup failed it is "???", which never
        // equals the package name, so such a process counts as secondary.
        if (!this.processName.equals(appConfig.getPackageName())) {
            return false;
        }
        return true;
    }



    /* ================= */
    /* Preferences stuff */
    public final SharedPreferences getAppPreferences() {
        // Private preferences file that also holds the stored server time read by getServerTime.
        return getSharedPreferences("defprefs", Context.MODE_PRIVATE);
    }

    private P4pHttp p4pHttp = null;
    /**
     * Built on first use and kept for the life of the process; getApiParams works the same way.
     */
    public P4pHttp getP4pHttp() {
        if (p4pHttp == null) {
            p4pHttp = new P4pHttp();
        }
        return p4pHttp;
    }

    private ApiParams apiParams = null;
    public ApiParams getApiParams() {
        if (apiParams == null) {
            apiParams = new ApiParams();
        }
        return apiParams;
    }



    /* ============ */
    /* ServerTime.. */
    public Date getServerTime(){
        // -1 is the marker for no stored time; any other value is taken as milliseconds for the
        // Date.
        if (getAppPreferences().getLong("currServerTime", -1) == -1){
            return null;
        }else{
            return new Date(getAppPreferences().getLong("currServerTime", -1));
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything below runs, because code called from here, such as the AppContext
        // constructor or the version check, reads App.getInstance().
        instance = this;

        long curr_time = System.currentTimeMillis();
        this.initializer = new AppInitializer();


        /* ====== */
        /* CONFIG */
        appConfig = createAppConfig();


        /* find the process we are running in */
        ActivityManager.RunningAppProcessInfo processInfo = null;
        try {
            // Looks up this process by matching its pid in the running processes; any exception
            // during the lookup leaves processInfo null.
            final int pid = android.os.Process.myPid();
            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (final ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
                if (procInfo.pid == pid) {
                    processInfo = procInfo;
                    break;
                }
            }
        } catch (Throwable ex) {
            logWarning("P4PLib2", "getRunningProcessInfo EX", ex);
            processInfo = null;
        }
        // "???" makes isMainProcess return false, so a failed lookup takes the secondary-process
        // path.
        this.processName = processInfo == null ? "???" : processInfo.processName;


        // setDataDirectorySuffix exists from API 28 and must run before any WebView is used in the
        // process.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (!isMainProcess()) {
                // every non-main process needs its own WebView data directory
                final String primaryProcessPrefix = this.appConfig.getPackageName();
                String processSuffix = processName;
                // Only the part after the package name is kept, e.g. package "pkg" and process
                // "pkg:sync" give the suffix ":sync"; a name without that prefix is used whole.
                if (processSuffix.startsWith(primaryProcessPrefix)) {
                    processSuffix = processSuffix.substring(primaryProcessPrefix.length());
                }
                Log.i("P4PLib2", "WebView.setDataDirectorySuffix(" + processSuffix + ")");
                WebView.setDataDirectorySuffix(processSuffix);
            }
        }


        //Init our main file storage
        storageProvider = new DownloadProvider();


        /* ======== */
        /* TRACKING */
        TrackingManager.init(this);

        // The tracker is built with this App both as the context and as the TrackerHost it
        // implements.
        EventTracker.Builder trackerBuilder = EventTracker.create(
                this,
                this,
                true);
        trackerBuilder.setApplicationId(appConfig.getApplicationId());
        trackerBuilder.setDebugLogging(false);

        // Secondary processes run the tracker with multi-process support turned off.
        if (!isMainProcess()) {
          Log.e(EventTracker.TAG, "setNotInMainProcess(), now is: " + processName);
          trackerBuilder.disableMultiProcess();
        }

        // The tracker is started before the secondary-process return, so tracking runs in every
        // process.
        trackerBuilder.start();
        appTracker = new AppTracker(this, false);

        // Secondary processes stop here after the hook; its boolean result is ignored, and none of
        // the fields below are created.
        if (!isMainProcess()) {
            onSecondaryProcessStart();
            return;
        }


        /* ======== */
        /* App init */
        long start_time = System.currentTimeMillis();

        // Main-process setup: each field is assigned once, in this order, and the create methods
        // are hooks that subclasses may override.
        networkPolicy = new NetworkPolicy();

        notification = new SimpleNotification();

        coreModel = new CoreModel();

        appLifecycle = createAppLifecycle();

        downloadHolder = new DownloadHolder();

        imageLoader = new GlideImageLoader();

        dialogFactory = createDialogFactory();

        // The id and access managers are created here, but their onAppCreated calls wait until the
        // end of onCreate, after every other field is set.
        appIdManager = createAppIdManager();

        accessManager = createAccessManager();

        pushManager = createPushManager();

        downloadPolicy = createDownloadPolicy();

        session = new SessionTracker();

        userIssuesManager = new UserIssuesManager();

        buyLinkHandler = new BuyLinkHandler();

        issueOpener = createIssueOpener();

        // Runs before createBookmarksManager, so the CloudManager factory and cloudInitializer
        // already exist when the bookmarks policy is built.
        initCloudBookmarks();

        bookmarksManager = createBookmarksManager();

        notificationDispatcher = new AppNameProvider(this);

        obsoleteIssuesPolicy = createObsoleteIssuesPolicy();


        /* ====================== */
        /* Check APP version sync */
        {
          // Falls back to "0.0.0" when the package lookup fails.
          String info = "0.0.0";
          try {
              info = App.getInstance().getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
          } catch (Throwable p) {
          }
          String infoShould = this.appConfig.getAppVersion();
          // The installed version name must start with the configured version, e.g. installed
          // "3.2.1-beta" with config "3.2.1" passes, while config "3.3" throws an AssertionError
          // and aborts onCreate.
          boolean appVersionOk = info.startsWith(infoShould);
          String appVersionCheckString = "app version IS: " + infoShould + " SHOULD BE: " + info;
          if (!appVersionOk) {
              throw new AssertionError(appVersionCheckString);
          }
        }


        // check for AndroidManifest.xml
        InappBrowserActivity.checkActivityDeclared(this);


        // Called last so these objects see a fully set-up App.
        appLifecycle.onAppCreated();

        appIdManager.onAppCreated();
        accessManager.onAppCreated();
     }



    /* ============= */
    /* CREATE BASICS */

    protected abstract AppConfiguration createAppConfig();

    protected abstract AppLifecycle createAppLifecycle();

    /**
     * Hook for work in non-main processes; the default does nothing.
     */
    protected boolean onSecondaryProcessStart() {
        return false;
    }



    /* =============== */
    /* Create Business */

    protected PushManager createPushManager() {
        // Null by default; callers of getPushManager must handle null, as addAppParams does.
        return null;
    }


    protected AppIdManager createAppIdManager(){
        return new AppIdService();
    }
    protected PayLibAccessManager createAccessManager() {return new PayLibAccessManager(); }


    protected DialogFactory createDialogFactory() {
        return new DialogFactory();
    }



    protected BaseDownloadPolicy createDownloadPolicy() {
        return new DownloadQueuePolicy();
    }


    protected IssueOpener createIssueOpener() {
        return new AboPurchaseOpener();
    }


    /**
     * The offline factory is set on every call, but the CloudInitializer is created only once.
     */
    protected void initCloudBookmarks() {
        CloudManager.setFactory(new OfflineCloudManagerFactory());
        if (cloudInitializer == null) {
            cloudInitializer = new CloudInitializer();
        }
    }


    protected BookmarksManager createBookmarksManager(){
        return new CloudBookmarksPolicy();
    }


    /**
     * Null unless overridden, so getObsoleteIssuesPolicy returns null by default.
     */
    public ObsoleteIssuesPolicy createObsoleteIssuesPolicy() {
        return null;
    }


    public void addAppParams(Map<String, Object> params) {
        // Precondition: a user id must exist, otherwise nothing is added and IllegalStateException
        // is thrown.
        final AppIdManager.UserId uid = appIdManager.getUserId();
        if (uid == null) {
            throw new IllegalStateException();
        }
        final String pushEnabled;
        // No push manager, which is the default from createPushManager, reports pushes as disabled
        // ("0").
        if (pushManager != null && pushManager.pushesEnabledOnAppLevel()) {
            pushEnabled = "1";
        } else {
            pushEnabled = "0";
        }
        // The build type value is always "0".
        final String clientVersion = Integer.toString(0);
        // appTracker is assigned before the secondary-process return, so it is set in every
        // process.
        final String anonymous = (appTracker.isTrackingAnonymized()) ? "1" : "0";

        params.put("app_type", "p4p");
        params.put("app_build_type", clientVersion);
        params.put("push_enabled", pushEnabled);
        // Missing ids are sent as empty strings, so both keys are always present.
        params.put("app_id", uid.appId != null ? uid.appId : "");
        params.put("sso_id", uid.ssoId != null ? uid.ssoId : "");
        params.put("anonymous", anonymous);

        // Only a PushChannelManager adds the channel key; for other push managers the key is left
        // out.
        if (pushManager != null && pushManager instanceof PushChannelManager) {
            StringBuilder channelIds = new StringBuilder();
            for (PushChannelManager.PushChannel ch : ((PushChannelManager)pushManager).getCurrChannelList()) {
                if (ch.isSubscribed()) {
                    channelIds.append(ch.getId() + ",");
                }
            }
            // Drops the trailing comma, e.g. subscribed ids 3 and 7 give "3,7"; with no subscribed
            // channel the value is an empty string.
            if (channelIds.length() > 0) {
                channelIds.setLength(channelIds.length() - 1);
            }
            params.put("active_push_channels", channelIds.toString());
        }
    }

    /* ==== home ==== */
    private AppPolicy policy;
    /** The platform's naming rules for products, see AppPolicy.Defaults. */
    public AppPolicy getPolicy() {
        // Created on first call and reused.
        if (policy == null) {
            policy = new AppPolicy();
        }
        return policy;
    }

    /** Prefix of the print subscription products, e.g. "PrintAbo.nord". */
    public String getProductPrefix() {
        return AppPolicy.Defaults.printAboPrefix;
    }

    /* ==== pushtrack ==== */
    /**
     * EventTracker sends the events to the app data's p4plifeApiUrl; null until the app data is
     * loaded.
     */
    public String getEventsUrl() {
        AppContext appContext = getCurrentAppContext();
        if (appContext == null || appContext.getSettings() == null) {
            return null;
        }
        return appContext.getSettings().getP4pLifeApiUrl();
    }

    /* ==== buy ==== */
    private final com.obnomex.paylib.PayConfig payConfig = new com.obnomex.paylib.PayConfig();
    public com.obnomex.paylib.PayConfig getPayConfig() {
        return payConfig;
    }

}
