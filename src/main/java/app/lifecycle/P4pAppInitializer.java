/*
 * Loads the app configuration data source at startup, from cache when one exists (fast init) and
 * from the server otherwise (full init), and then loads the data sources that depend on it. The
 * constructor subscribes to events, and uiEvent drives all progress. A result for the main source
 * resets the per-round lists and calls onAppDataLoaded, which queues the dependent sources. Each
 * dependent result moves its source from the pending list to the loaded or failed list, and the
 * onLoadingDataSourcesDone hook runs once the pending list is empty. mIsFastInit is shared state:
 * it picks cache or server loading and decides whether retries and the version gate apply.
 */
package app.lifecycle;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.p4p.core.DataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageSync;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.paylib.PayProvider;

import app.groups.AdvertisementParser;
import app.groups.AppConfig;
import app.groups.CachedDownload;
import app.groups.EntitlementParser;
import app.groups.HelloMessages;
import app.groups.PdfPlaces;
import app.groups.UserIssuesUpdatedEvent;
import app.groups.VersionGate;
import app.web.dialog.HelloMessageDialog;
import app.web.dialog.InAppMessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.netzindianer.lr.R;

/**
 * Loads p4p-app data from cache or server on application start and informs when data has been loaded
 */
public class P4pAppInitializer extends AppLifecycle implements EventListener  {

    /**
     * Key of the main configuration source; uiEvent recognises that source's events by comparing
     * the payload with mAppDataSrc.
     */
    public static final String DSK_P4P_APP_DATA = "p4pAppData";

    /**
     * Keys of the dependent sources; addAndLoadDataSourceFor matches earlier loads to new requests
     * by these keys.
     */
    public static final String DSK_APP_ISSUEBUNDLES = "p4pPdfBundles";
    public static final String DSK_APP_CATEGORIES = "p4pCategories";
    public static final String DSK_APP_BUNDLE_PRODUCTS = "p4pBundleProducts";
    public static final String DSK_APP_PDFPLACES = "p4pPdfPlaces";
    public static final String DSK_APP_ADVERTS = "p4pAdverts";

    /**
     * Written by the init runnables and logged together with the elapsed milliseconds in
     * setInitResult.
     */
    protected String mLoadingDbg = "";
    protected long mLoadingStartTime;
    protected DataSource<AppConfig> mAppDataSrc;

    /**
     * Created in onAppSessionStarted and deactivated and cleared in onAppSessionEnded.
     */
    protected UserIssuesUpdatedEvent mAvTemplateUpdateTrigger;

    protected AppConfig mAppData = null;

    /**
     * True while a round loads from cache; the init runnables and the cache-failure fallback in
     * uiEvent change it.
     */
    private boolean mIsFastInit = true;

    /**
     * Sources of the current round whose result is still awaited; uiEvent ignores events for
     * sources that are not in this list.
     */
    private List<DataSource> mDataSourcesToLoad = new ArrayList<>();
    private List<DataSource> mDataSourcesLoaded = new ArrayList<>();
    private List<DataSource> mDataSourcesFailedToLoad = new ArrayList<>();
    /**
     * Snapshot of the previous round's loaded sources, kept as candidates for reuse by key.
     */
    private List<DataSource> mDataSourcesPreviouslyLoaded = new ArrayList<>();

    /**
     * uiEvent checks the payload of every event before it checks these names, so any event whose
     * payload is a tracked data source is handled as a load result.
     */
    public P4pAppInitializer() {
        EventPoster.register("evP4PDataSourceLoaded", this);
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        EventPoster.register("evHelloMessagesUpdated", this);
        EventPoster.register("evInappMessagesUpdated", this);

    }

    /**
     * @param complete true when init was complete, false if init was fast
     */
    private void onAppInitDone( boolean complete ) {

        // complete is !mIsFastInit, so only a round loaded from the server fetches in-app messages
        // and reaches onFullInitDone.
        if (complete) {
            AppContext c = getCurrentState();

            if (c.getSettings().getInAppMessage() != null) {
                c.getSettings().getInAppMessage().fetchMessages();
            }

            onFullInitDone();
        } else {
            onFastInitDone();
        }
    }

    /**
     * Passes reuseOldLoad as false, so a fresh enough earlier load of the same key is reused in
     * both fast and full init.
     */
    protected void addAndLoadDataSourceFor(String key, DataSource.DataObject dataObject, String url, Date cachedate) {
        addAndLoadDataSourceFor(key, dataObject, url, cachedate, false);
    }

    protected ScheduledExecutorService getParallelExecutor() {
        return App.get().getScheduledExecutor();
    }
    /**
     * This is the same executor that startFastInit and startFullInit submit to, so cache loads and
     * the done hook are queued there alongside init runs.
     */
    protected ScheduledExecutorService getSerialExecutor() {
        return App.get().getSingleThreadExecutor();
    }

    protected boolean isFastInit() {
        return this.mIsFastInit;
    }

    @Override
    public void onAppCreated() {

        App.log("P4PLib2", "onAppCreated");

        // Uses the app's truncated date as the cache date of the configuration source.
        mAppDataSrc = new DataSource<>(DSK_P4P_APP_DATA, getP4PAppDataUrl(), App.get().getTruncatedDate());


        if (mAppDataSrc.isCacheAvailable()) {
            startFastInit();
        } else {
            startFullInit();
        }

    }

    protected void onAppDataLoaded(AppConfig pAppData) {
        PdfPlaces pdfPlaces = new PdfPlaces();
        // reuseOldLoad is true, so during full init the PDF places are always fetched from the
        // server again.
        addAndLoadDataSourceFor(DSK_APP_PDFPLACES, pdfPlaces, pAppData.getPubPdfPlacesZipUrl(), pAppData.getPdfPlacesUpdated(), true);
        // Each call either adds a fresh earlier load to mDataSourcesLoaded or adds a new source to
        // mDataSourcesToLoad before uiEvent checks whether anything is pending.
        addAndLoadDataSourceFor(DSK_APP_CATEGORIES, new EntitlementParser(), pAppData.getCategoriesJson(), pAppData.getCategoriesUpdated());
        addAndLoadDataSourceFor(DSK_APP_ADVERTS, new AdvertisementParser(), pAppData.getAdvertisementsJson(), pAppData.getAdvertisementsUpdated());

        if (pAppData.getHelloMessage() != null) {
            pAppData.getHelloMessage().refresh();
        }
        CachedDownload avTemplateDl = pAppData.getAvTemplate();
        // The template is downloaded only when it exists and is out of date.
        if (avTemplateDl != null && !avTemplateDl.isUpToDate()) {
            avTemplateDl.createDownloadTask().enqueue();
        }
    }

    @Override
    public void onAppSessionEnded() {
        // Relies on onAppSessionStarted having created the trigger.
        mAvTemplateUpdateTrigger.setInactive();
        mAvTemplateUpdateTrigger = null;
    }

    @Override
    public void onAppSessionStarted() {
        // With no state yet, the first load is still running, so no server refresh starts.
        if (mCurrentState == null) {
            App.log("P4PLib2", "onAppSessionStarted->no state");
        } else {
            startFullInit();
        }

        mAvTemplateUpdateTrigger = new UserIssuesUpdatedEvent();
    }

    @Override
    public void onNetworkStateChanged(NetworkPolicy.ConnectionType to) {
        // Reloads from the server only when the current state came from cache and a connection of
        // any type other than NONE is now available.
        if (isLoadedFromCache()) {
            if (to != NetworkPolicy.ConnectionType.NONE) {
                App.log("P4PLib2", "onNetworkStateChanged( to " + NetworkPolicy.getName(to) + " )->startFullInit");
                startFullInit();
            }
        }
    }

    @Override
    public void onUserDataRefreshRequest() {
        App.log("P4PLib2", "onUserDataRefreshRequest->startFullInit");
        startFullInit();
    }

    protected void onP4PAppDataUpdate(AppConfig pAppData) {
    }

    /**
     * sets fastinit status
     * @param pIsFastInit true for fastInit
     */
    protected void setFastInit(boolean pIsFastInit){
        mIsFastInit = pIsFastInit;
    }

    @Override
    protected void setInitResult(AppContext ctx) {
        super.setInitResult(ctx);
        // Logs, for example, "FullInit-<start ms> done in 420", where 420 is the milliseconds
        // since the runnable began.
        App.log("P4PLib2", mLoadingDbg + (System.currentTimeMillis() - mLoadingStartTime));

        // Full init counts as complete; fast init gets only the fast hook.
        onAppInitDone(!mIsFastInit);
    }

    protected void showHelloMessagePopup(Bundle args) {

        // Callers must have a current activity, because the dialog is shown through its fragment
        // manager; uiEvent checks this before calling.
        if (args == null) {
            return;
        }

        args.putInt("dialogLayoutResId", R.layout.hello_message_dialog);
        args.putBoolean("shouldDialogBeFullScreen", false);
        args.putBoolean("shouldOpenExternalBrowser", false);

        HelloMessageDialog df = new HelloMessageDialog();
        df.setArguments(args);
        // The tag "helloPopup" is what uiEvent searches for to avoid opening a second dialog.
        df.show(App.get().getCurrentActivity().getSupportFragmentManager(), "helloPopup");

    }

    protected void showInappMessagePopup(Bundle args) {
        if (args == null) {
            return;
        }

        args.putInt("dialogLayoutResId", R.layout.inapp_message_dialog);
        args.putBoolean("shouldDialogBeFullScreen", false);
        args.putBoolean("shouldOpenExternalBrowser", false);

        InAppMessageDialog df = new InAppMessageDialog();
        df.setArguments(args);
        // The tag "inappPopup" lets uiEvent skip new messages while this dialog exists.
        df.show(App.get().getCurrentActivity().getSupportFragmentManager(), "inappPopup");

    }

    /**
     * hook after fast init has been gone through
     */
    protected void onFastInitDone() {

    }

    /**
     * hook after full init has finished
     */
    protected void onFullInitDone() {

    }

    /**
     * called when all data sources are done loading
     */
    protected void onLoadingDataSourcesDone(AppConfig pAppData, List<DataSource> pLoaded, List<DataSource> pFailedToLoad) {

    }

    /**
     * starts loading the cached app data, async
     */
    protected void  startFastInit() {
        // The label holds the time the call was made, while mLoadingStartTime is taken when the
        // runnable actually runs.
        final String DBG_LABEL = "FastInit-" + System.currentTimeMillis();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mIsFastInit = true;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = DBG_LABEL + " done in ";

                // The result comes back as an event whose payload is mAppDataSrc and is handled in
                // uiEvent.
                mAppDataSrc.loadFromCache(new AppConfig(), getSerialExecutor());

            }
        };
        App.get().getSingleThreadExecutor().execute(r);

    }

    /**
     * start full loading from server, async
     */
    protected void startFullInit(){
        final String DBG_LABEL = "FullInit-" + System.currentTimeMillis();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here makes every dependent source of this round load from the
                // server and enables the version gate.
                mIsFastInit = false;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = DBG_LABEL + " done in ";

                mAppDataSrc.loadFromServer(new AppConfig(), true);

            }
        };
        App.get().getSingleThreadExecutor().execute(r);

    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean uiEvent(String pName, Object pPayload) {

        // Handled in this order: network events by name, then main-source results, then pending
        // dependent sources, then hello and in-app messages by name. False is returned only when
        // init cannot continue.
        if (pName.equals("evNetworkMonitorStatusUpdate")) {
            onNetworkStateChanged((NetworkPolicy.ConnectionType) pPayload);
        } else if (pPayload == mAppDataSrc) {
            if (mAppDataSrc.getStatus()==DataSource.LoadStatus.LOADED_SERVER||mAppDataSrc.getStatus()==DataSource.LoadStatus.LOADED_CACHE) {
                // we have p4p-app data now
                mAppData = mAppDataSrc.getData();

                // Any source still pending from an earlier round is dropped here, so its late
                // event fails the contains check below and is ignored.
                mDataSourcesToLoad.clear();
                mDataSourcesFailedToLoad.clear();

                // Example: if round 1 loaded categories and adverts, round 2 starts with
                // previously loaded = [categories, adverts] and loaded = []. If nothing was
                // loaded, the older snapshot stays.
                if (mDataSourcesLoaded.size() > 0) {
                    mDataSourcesPreviouslyLoaded.clear();
                    mDataSourcesPreviouslyLoaded.addAll(mDataSourcesLoaded);
                    mDataSourcesLoaded.clear();
                }

                // The version gate runs only on full init.
                if (!mIsFastInit) {
                    // check for updates when we are NOT in fastInit mode
                    VersionGate gate = new VersionGate(mAppData);
                    String currentVc = App.get().getAppConfig().getAppVersion();
                    if (gate.isUpdateRequired(currentVc) || !currentVc.startsWith(App.get().getAppConfig().getAppVersion())) {
                        String uMsg = mAppData.getUpdateText();
                        String url = mAppData.getAndroidStoreLink();

                        // Puts the app into a forced-update state using the server's text and
                        // store link.
                        setForcedUpadteState(uMsg, App.get().getString(R.string.OK), url);
                        // return false because we cannot continue init
                        return false;
                    }
                }

                if (mAppData != null) {
                    String googleSubsJsonString = mAppData.getParameters().optString("googleSubsConfig", null);
                    // Subscription config is loaded only when it is non-empty, while the product
                    // mapping is passed on whenever it is present, even if it is empty.
                    if (googleSubsJsonString != null && googleSubsJsonString.length() > 0) {
                        PayProvider.loadDictionary(googleSubsJsonString);
                    }
                    String googleSubsMapping = mAppData.getParameters().optString("gpProductMapping", null);
                    if (googleSubsMapping != null) {
                        PayProvider.setSkuMapping(googleSubsMapping);
                    }
                }

                onAppDataLoaded(mAppData);
                // If every dependent source was reused, nothing is pending and no event will
                // arrive, so the done hook is called here, directly on this thread.
                if (mDataSourcesToLoad.isEmpty()) {
                    onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                }
            }else {
                // loading the app data source failed, so we are unable to move on
                if (getCurrentState()==null && !isFastInit()) {
                    setUnableToLoadWithoutConnectionState(App.get().getString(R.string.errorLoadingAppNoNetwork),App.get().getString(R.string.OK));
                    return false;
                } else if (isFastInit()) {
                    setFastInit(false);
                    mAppDataSrc.loadFromServer(true);
                } else {
                    // A server failure after an earlier successful load keeps the existing state
                    // and reports it as loaded from cache.
                    setAppLoadedFromCacheState(App.get().getString(R.string.appLoadedFromCache),App.get().getString(R.string.OK));
                }
            }

        } else if (pPayload instanceof DataSource && mDataSourcesToLoad.contains(pPayload)) {
            // The contains check above ignores duplicate events and events for sources that are no
            // longer pending.
            final DataSource ds = (DataSource) pPayload;

            // ===================== process when init coming from cache ============================
            if (mIsFastInit) {
                // In fast init, each final status, whether success or failure, moves the source
                // out of pending and nothing is retried; other statuses leave it pending.
                switch (ds.getStatus()) {
                    case LOADED_SERVER:
                    case LOADED_CACHE:
                        mDataSourcesLoaded.add(ds);
                        mDataSourcesToLoad.remove(ds);
                        break;
                    case FAILED_SERVER:
                    case FAILED_CACHE:
                        mDataSourcesFailedToLoad.add(ds);
                        mDataSourcesToLoad.remove(ds);
                        break;
                }
                // ========================= process when new init from server ==========================
            } else {
                switch (ds.getStatus()) {
                    case LOADED_SERVER:
                    case LOADED_CACHE:
                        mDataSourcesLoaded.add(ds);
                        mDataSourcesToLoad.remove(ds);
                        break;
                    case FAILED_SERVER:

                        // The server load is retried while getServerLoadTrials() is below
                        // SERVER_LOAD_TRIAL_LIMIT (2); after that the source falls back to its
                        // cache and stays pending until that result arrives.
                        if (ds.getServerLoadTrials() < SERVER_LOAD_TRIAL_LIMIT) {
                            // try again
                            ds.loadFromServer(true);
                        } else {
                            // load from cache instead
                            ds.loadFromCache(App.get().getScheduledExecutor());
                        }
                        break;
                    // Only a cache failure counts as a final failure in full init.
                    case FAILED_CACHE:
                        mDataSourcesFailedToLoad.add(ds);
                        mDataSourcesToLoad.remove(ds);
                        break;
                }
            }
            // Only the event that empties the pending list triggers the hook, which is queued on
            // the serial executor.
            if (mDataSourcesToLoad.isEmpty()) {
                getSerialExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                    }
                });
            }

        } else if (pName.equalsIgnoreCase("evHelloMessagesUpdated")) {

            // The dialog needs an activity's fragment manager; with no activity the update is
            // skipped.
            if (App.get().getCurrentActivity() == null) {
                return true;
            }
            FragmentManager fm = App.get().getCurrentActivity().getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("helloPopup");
            // only show if popup is not shown yet
            if (f != null) return true;

            Bundle args = new Bundle();
            boolean hasContent = false;

            HelloMessages msgs = (HelloMessages) pPayload;
            HelloMessages.HelloMessage hello = msgs.getHello();
            HelloMessages.HelloMessage update = msgs.getUpdate();
            HelloMessages.HelloMessage eol = msgs.getEol();

            // Each of hello, update and end-of-life adds its text only if it should show and the
            // text is non-empty, and is marked shown at that point, before the dialog appears.
            if (hello != null) {
                if (hello.shouldShow()) {
                    String msg = hello.getText();
                    if (msg != null && msg.length() > 0) {
                        args.putString("helloMessageString", msg);
                        hello.markShown();
                        hasContent = true;
                    }
                }
            }

            if (update != null) {
                if (update.shouldShow()) {
                    String msg = update.getText();
                    if (msg != null && msg.length() > 0) {
                        args.putString("updateMessageString", msg);
                        update.markShown();
                        hasContent = true;
                    }
                }
            }

            if (eol != null) {
                if (eol.shouldShow()) {
                    String msg = eol.getText();
                    if (msg != null && msg.length() > 0) {
                        args.putString("eolMessageString", msg);
                        eol.markShown();
                        hasContent = true;
                    }
                }
            }

            // The dialog opens only when at least one of the three messages added text.
            if (hasContent) showHelloMessagePopup(args);


        } else if (pName.equalsIgnoreCase("evInappMessagesUpdated")) {
            if (App.get().getCurrentActivity() == null) {
                return true;
            }
            FragmentManager fm = App.get().getCurrentActivity().getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("inappPopup");
            // only show if popup is not shown yet
            if (f != null) return true;

            // The list is cast to ArrayList because the Bundle stores it with
            // putParcelableArrayList.
            ArrayList<InappMessage> msgs = (ArrayList<InappMessage>) ((InappMessageSync) pPayload).getMessages();

            if (msgs.size() > 0) {
                Bundle b = new Bundle();
                b.putParcelableArrayList("pendingMessages", msgs);
                showInappMessagePopup(b);
            }

        }

        return true;
    }

    /**
     *
     * loads  a datasource and populates it with given dataobject
     * @param key to identify resource
     * @param dataObject to populate with data
     * @param url to retrieve data
     * @param cachedate a previously loaded data source is reused only if its cache is not older than this date
     *
     * @param reuseOldLoad if true, a previously loaded data source is only reused during fast init
     *
     */
    protected void addAndLoadDataSourceFor(String key, DataSource.DataObject dataObject, String url, Date cachedate, boolean reuseOldLoad) {
        // reuse a previously loaded data source if its cache is recent enough
        if (mIsFastInit || !reuseOldLoad) {

            // Every entry with the matching key is removed whether or not it is reused, so a stale
            // entry is never checked again.
            Iterator<DataSource> it = mDataSourcesPreviouslyLoaded.iterator();
            while (it.hasNext()) {
                DataSource ds = it.next();
                if (ds.getKey().equals(key)) {
                    it.remove();

                    // Reused when the cached date is not before the requested date, so an equal
                    // date counts as fresh; for example, a source cached at 10:00 with cachedate
                    // 09:00 is reused, and no load or event follows.
                    if (!ds.getCachedDate().before(cachedate)) {
                        mDataSourcesLoaded.add(ds);

                        return;
                    }
                }
            }

        }


        DataSource ds = new DataSource(key, url, cachedate);
        // The source is added before loading starts, so its result event passes the pending check
        // in uiEvent even if the load finishes at once.
        mDataSourcesToLoad.add(ds);
        if (mIsFastInit) {
            ds.loadFromCache(dataObject, getSerialExecutor());
        } else {
            ds.loadFromServer(dataObject, true);
        }

    }

    protected void checkP4pAppDataUpdated() {
    }

    /**
     * Server attempts allowed for a dependent source during full init before uiEvent falls back to
     * its cache.
     */
    private static final int SERVER_LOAD_TRIAL_LIMIT = 2;
}
