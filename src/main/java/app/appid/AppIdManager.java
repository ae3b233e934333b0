/*
 * Keeps one current user identity (device udid, app id, SSO id and token) in a field guarded by
 * the manager's monitor, and updates it from encrypted local storage and from server replies. Each
 * server call (app id fetch, device register, unregister, unregister-all-others) runs as a
 * Runnable on the app's scheduled executor. It builds a query URL, lets a response processor parse
 * the JSON reply, and reruns itself after 120 seconds when the HTTP exchange fails. New ids go
 * through setUserId, which posts an established, changed or refreshed event and saves only changed
 * ids. Ids read from storage go through setLoadedUserId, which posts the same events without
 * saving. The app-init event starts the first fetch when an app id URL is configured.
 */
package app.appid;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.util.CryptoUtils;

import app.groups.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the user id (udid, app id and SSO session), stores it encrypted
 * and registers / unregisters the device at the server.
 */
public class AppIdManager implements EventListener {
    public static final String TAG = "P4PLib2";

    /**
     * These key names are the JSON keys for saving and parsing a UserId, and the udid one is also
     * a query parameter name. getHash hashes each key name in place of its field when that field
     * is null.
     */
    public static final String K_UDID = "udid";
    public static final String K_APPID = "appId";
    public static final String K_SSOID = "p4pSsoId";
    public static final String K_SSO_TOKEN = "p4pUserSsoToken";

    /**
     * User id model: udid, app id and SSO session, together with the
     * user id that was set before this one.
     * isChanged() is true if it differs from the previous user id.
     */
    public class UserId {

        //Base parameters:
        public final String udid;
        public final String appId;
        public final String ssoId;
        public final String ssoToken;
        /**
         * Cached result of getHash; computing it once is enough because the four fields it hashes
         * are final. toString prints null here until getHash has run.
         */
        private String hash = null;


        //Optional:
        public final UserId previousUserId;

        /**
         * previousUserId is whatever id the manager holds at construction, not the object a
         * with-method was called on. So in withAppId(...).withSsoSession(...) both new objects
         * point back to the manager's current id, and isChanged later compares against that.
         */
        protected UserId(String udid, String appId, String ssoId, String ssoToken) {
            this.udid = udid;
            this.appId = appId;
            this.ssoId = ssoId;
            this.ssoToken = ssoToken;
            this.previousUserId = getUserId();
        }

        /**
         * equals ignores previousUserId and the hash, so only the four base fields count. With no
         * previous id (null) the result is true, which is how the first id counts as changed.
         */
        public boolean isChanged() {
            return !this.equals(this.previousUserId);
        }

        /**
         * Concatenates the four fields in fixed order, putting each field's key name in place of a
         * null, then hashes the text once. Example: udid "d1" with nothing else set hashes
         * "d1appIdp4pSsoIdp4pUserSsoToken".
         */
        public String getHash() {
            if (hash != null) return hash;
            StringBuilder b = new StringBuilder();
            b.append(udid != null ? udid : K_UDID);
            b.append(appId != null ? appId : K_APPID);
            b.append(ssoId != null ? ssoId : K_SSOID);
            b.append(ssoToken != null ? ssoToken : K_SSO_TOKEN);
            hash = CryptoUtils.hash(b.toString());
            return hash;
        }

        /**
         * With org.json, putting a null value leaves the key out, so null fields are absent from
         * the JSON and read back as null by the parsing constructor.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put(K_UDID, udid);
                json.put(K_APPID, appId);
                json.put(K_SSOID, ssoId);
                json.put(K_SSO_TOKEN, ssoToken);

            } catch (JSONException e) {
                //This will never happen
            }
            return json;
        }

        /**
         * Parses the form written by toJson: udid is required and getString throws JSONException
         * when it is missing, while the other three fall back to null. Like the other constructor,
         * it records the manager's current id as previousUserId.
         */
        public UserId(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            this.udid = o.getString(K_UDID);
            this.appId = o.optString(K_APPID, null);
            this.ssoId = o.optString(K_SSOID, null);
            this.ssoToken = o.optString(K_SSO_TOKEN, null);
            this.previousUserId = getUserId();
        }

        /**
         * Both with-methods return a new object and leave this one unchanged; see the constructor
         * for what becomes previousUserId.
         */
        public UserId withAppId(String appId) {
            return new UserId(udid, appId, ssoId, ssoToken);
        }

        public UserId withSsoSession(String ssoId, String ssoToken) {
            return new UserId(udid, appId, ssoId, ssoToken);
        }

        /**
         * Requires the exact UserId class and null-safe equality of the four base fields; the
         * previous id and the cached hash are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || UserId.class != o.getClass()) return false;

            UserId userId = (UserId) o;

            return Objects.equals(udid, userId.udid) &&
                    Objects.equals(appId, userId.appId) &&
                    Objects.equals(ssoId, userId.ssoId) &&
                    Objects.equals(ssoToken, userId.ssoToken);
        }

        @Override
        public int hashCode() {

            // Built from the same four fields as equals, so equal ids hash alike.
            return Objects.hash(udid, appId, ssoId, ssoToken);
        }

        @Override
        public String toString() {
            // The output contains the SSO token and, through prev, the previous id's JSON with its
            // token as well.
            return "UserId{" +
                    "udid='" + udid + '\'' +
                    ", appId='" + appId + '\'' +
                    ", p4pSsoId='" + ssoId + '\'' +
                    ", p4pUserSsoToken='" + ssoToken + '\'' +
                    ", prev=" + (previousUserId != null ? previousUserId.toJson().toString() : "null") +
                    ", mHash='" + hash + '\'' +
                    '}';
        }
    }

    // ============ Hooks for subclasses, empty by default ================
    public void onAppCreated() {
        // Starts the asynchronous load of the saved id; a subclass that overrides this without
        // calling super gets no saved id loaded.
        loadSavedUserIdModel();
    }

    public void onAppSessionStarted() {

    }

    public void onAppSessionEnded() {

    }

    /**
     * Called when purchases have been restored.
     */
    public void onPayLibPurchasesRestored(List<Purchase> purchases) {

    }

    /**
     * These defaults report no SSO login and no SSO or user info; subclasses override them to
     * supply values.
     */
    public boolean isLoggedInToSSO() {
        return false;
    }


    public SsoInfo sso() {
        return null;
    }

    // Provide user info
    public AppIdConfig getUserInfo() {
        return null;
    }


    // ================= End of hooks ===============================

    public static String getANDROID_ID() {
        // Reads the Android secure-settings ANDROID_ID through the app's content resolver.
        return Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUdid() {
        // Uses the app's package name as the secret passed to genAndroidIdBasedUdid.
        return genAndroidIdBasedUdid(App.get().getPackageName());
    }

    protected static String genAndroidIdBasedUdid(String secret) {
        // String concatenation turns a null ANDROID_ID into the text "null", so the hash input is
        // never null.
        return CryptoUtils.hash(getANDROID_ID() + secret);
    }

    ///////////////////////////////////////////////////////////////////////////

    public static final String USERID_MODEL_PREF = "uidModel";

    /**
     * Current id, null until one is set. It is read and written only while holding this manager's
     * monitor, through the synchronized methods and the block in the unregister task.
     */
    private UserId mCurrUserId = null;
    /**
     * When true, the udid polling loops in the fetch and register tasks stop waiting; while false
     * they poll every 500 ms until a udid is available.
     */
    private boolean mUdidFailed = false;

    /**
     * Subscribes to the three events that uiEvent dispatches by name.
     */
    public AppIdManager() {
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("evPayLibPurchasesRestored", this);
        EventPoster.register("evPayLibInitDone", this);
    }

    @Override
    public boolean uiEvent(String eventId, Object data) {
        // Casts data by event id, so each event must carry its matching type (a Purchase list or
        // an AppContext); returns true for every event.
        if (eventId.equals("evPayLibPurchasesRestored")) {
            onPayLibPurchasesRestored((List<Purchase>) data);
        } else if (eventId.equals("evAppInitDone")) {
            // The first server fetch runs only if the app's settings define an app id URL.
            AppContext ctx = (AppContext) data;
            if (ctx.getSettings().getAppIdUrl() != null) {
                performAppIdGet();
            }
        } else if (eventId.equals("evPayLibInitDone")) {

        }

        return true;
    }

    /**
     * Returns null before any id is established.
     */
    public synchronized UserId getUserId() {
        return mCurrUserId;
    }

    public synchronized boolean isUserEstablished() {
        return mCurrUserId != null;
    }

    /**
     * Runs on the scheduled executor: reads the Base64 text from preferences, decrypts it with a
     * key derived from the app config password, parses the JSON and hands the id to
     * setLoadedUserId. The loaded id replaces whatever id is current at that moment. Failures
     * before setLoadedUserId are swallowed and leave the current id unchanged.
     */
    protected void loadSavedUserIdModel() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = App.get().getAppPreferences();
                    String idModelEncrypted = prefs.getString(USERID_MODEL_PREF, null);

                    // No saved model: nothing is set and no event is posted.
                    if (idModelEncrypted == null) return;

                    String rawKey = App.get().getAppConfig().getUserIdModelPassword();
                    // The password's ASCII bytes feed CryptoUtils.deriveKey. saveUserIdModel
                    // derives the key the same way, and the two must stay in step or saved ids
                    // stop decrypting.
                    byte[] keyBytes = rawKey.getBytes("US-ASCII");

                    String jsonDecrypted = null;

                    try {
                        byte[] keyBytes2 = CryptoUtils.deriveKey(keyBytes);
                        // Base64.DEFAULT matches the encoding used when saving.
                        byte[] encDec = android.util.Base64.decode(idModelEncrypted, Base64.DEFAULT);
                        SecretKeySpec key = new SecretKeySpec(keyBytes2, CryptoUtils.ALGORITHM);
                        Cipher cipher = Cipher.getInstance(CryptoUtils.ALGORITHM);
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        jsonDecrypted = new String(cipher.doFinal(encDec), CryptoUtils.CHARSET);

                    } catch (Throwable th) {
                    }

                    // If decryption failed, jsonDecrypted is still null, the parse throws and the
                    // outer catch ends the task without an id.
                    UserId loadedId = new UserId(jsonDecrypted);
                    setLoadedUserId(loadedId);
                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);
    }

    /**
     * Asks the server for this device's app id and SSO session, records the server time it
     * reports, and stores the result through setUserId. The request carries the udid, the current
     * SSO id if any, an old udid on first establishment, and push_enabled as 1 or 0.
     */
    public void performAppIdGet() {
        Runnable task = new Runnable() {
            // With no current id it builds one from the given udid. Otherwise it keeps the current
            // udid, ignores the parameter, and replaces app id and SSO session with the server's
            // values, nulls included.
            private void storeUserId(String udid, AppIdGetResponse resp) {
                UserId idToSet;
                if (getUserId() == null) {
                    idToSet = new UserId(udid, resp.getAppId(), resp.getSsoId(), resp.getSsoToken());

                } else {
                    idToSet = getUserId().withAppId(resp.getAppId()).withSsoSession(resp.getSsoId(), resp.getSsoToken());
                }

                setUserId(idToSet);
            }

            @Override
            public void run() {
                try {
                    // An old udid is looked up only when no id is established yet. The base
                    // getOldUdid returns null, so old_udid is sent only if a subclass overrides
                    // it.
                    String oldUdid = null;

                    if (getUserId() == null) {
                        oldUdid = getOldUdid();
                    }

                    // An established id keeps its udid; otherwise the udid is computed from
                    // ANDROID_ID.
                    final String udid = getUserId() == null ? getUdid() : getUserId().udid;
                    String localUid = udid;
                    // Sleeps 500 ms between retries, holding the executor thread, until a udid
                    // appears or mUdidFailed is set.
                    while (localUid == null && !mUdidFailed) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable th) {
                        }
                        localUid = getUserId() == null ? getUdid() : getUserId().udid;
                    }

                    String url = App.get().getCurrentAppContext().getSettings().getAppIdUrl();
                    String ssoId = getUserId() != null ? getUserId().ssoId : null;
                    // push_enabled is 0 when there is no push manager; a push manager reporting
                    // pushes enabled gives push_enabled=1.
                    boolean push_enabled = App.get().getPushManager() != null && App.get().getPushManager().pushesEnabledOnAppLevel();


                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    uri.appendQueryParameter(K_UDID, localUid);
                    if (ssoId != null) uri.appendQueryParameter("p4pssoId", ssoId);
                    if (oldUdid != null) uri.appendQueryParameter(PARAM_OLD_UDID, oldUdid);
                    uri.appendQueryParameter("push_enabled", Integer.toString(push_enabled ? 1 : 0));
                    Uri fin = uri.build();

                    AppIdGetResponse resp = new AppIdGetResponse();
                    P4pHttp.RequestBuilder appRequest = App.get().getP4pHttp().getAppRequest(fin);
                    appRequest.setProcessor(resp);
                    appRequest.execute();

                    // A failed HTTP exchange reschedules this same Runnable for 120 seconds later;
                    // the rerun rebuilds the whole request from the id current at that time.
                    if (!resp.httpOk()) {
                        App.get().getScheduledExecutor().schedule(this, 120, TimeUnit.SECONDS);
                        return;
                    }

                    //get currentDate
                    String serverDateS = resp.response.optString("currentDate");

                    // optString gives an empty string when currentDate is missing, so the time is
                    // stored only when present. If the body held no JSON object, response is null
                    // and the line above already threw into the outer catch, with no retry.
                    if (!serverDateS.isEmpty()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // The server time is read as Berlin local time in yyyy-MM-dd HH:mm:ss and
                        // saved as epoch milliseconds under currServerTime. A string in another
                        // format makes parse throw, and the outer catch then ends the task before
                        // any id is stored.
                        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
                        Date date = format.parse(serverDateS);
                        App.get().getAppPreferences().edit().putLong("currServerTime", date.getTime()).commit();
                    }

                    // Every ok reply ends in storeUserId; setUserId then decides by equality
                    // whether the result is a change (saved, changed event) or a refresh. A status
                    // other than ok leaves the id as it is.
                    if (resp.isOk()) {
                        // On a reset request the id is stored first. Then a GET to the reset URL
                        // is sent with no processor and its result is ignored.
                        if (resp.isResetRequested()) {
                            storeUserId(localUid, resp);
                            String url2 = App.get().getCurrentAppContext().getSettings().getResetAppIdUrl();
                            App.get().getP4pHttp().getAppRequest(url2).execute();

                            return;
                        }

                        if (resp.isNewUser()) {
                            storeUserId(localUid, resp);
                            return;
                        }

                        //Old user, check appid and ssoId
                        else {
                            //Do we have an activated local id, compatible with server id:
                            if (getUserId() == null) {
                                storeUserId(localUid, resp);
                                return;
                            }

                            //Compare appId first:
                            if (Objects.equals(resp.appId, getUserId().appId) == false) {
                                storeUserId(localUid, resp);
                                return;
                            }

                            //AppId unchanged, store the returned sso session:
                            storeUserId(localUid, resp);
                            return;
                        }
                    }

                    //Else: status is not "ok", user id stays unchanged

                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);
    }

    /**
     * Registers this device under the given app id at the server; a failed HTTP exchange retries
     * after 120 seconds. Otherwise the outcome is logged, and on success the current id gets this
     * app id with its SSO session kept. evAppIdRegisterDevice is then posted with the boolean
     * result.
     */
    public void performRegisterDevice(String appId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    App.log(TAG, "performing register device for " + appId);
                    String url = App.get().getCurrentAppContext().getSettings().getRegisterDeviceUrl();

                    final String sAppId = appId;
                    // Same udid choice and polling as in performAppIdGet.
                    final String udid = getUserId() == null ? getUdid() : getUserId().udid;

                    String localUid = udid;
                    while (localUid == null && !mUdidFailed) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable th) {
                        }
                        localUid = getUserId() == null ? getUdid() : getUserId().udid;
                    }

                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    uri.appendQueryParameter(K_UDID, localUid);
                    uri.appendQueryParameter("appid", sAppId);
                    Uri fin = uri.build();

                    RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();
                    P4pHttp.RequestBuilder appRequest = App.get().getP4pHttp().getAppRequest(fin);
                    appRequest.setProcessor(registerDeviceResponse);
                    appRequest.execute();

                    if (!registerDeviceResponse.httpOk()) {
                        App.get().getScheduledExecutor().schedule(this, 120, TimeUnit.SECONDS);
                        return;
                    }

                    if (!registerDeviceResponse.isOk()) {
                        App.log(TAG, "performRegisterDevice failed! Error message: " + registerDeviceResponse.getError());
                    } else {
                        App.log(TAG, "performRegisterDevice successful for " + appId);
                        UserId idToSet;
                        if (getUserId() == null) {
                            // With no current id, the new one starts without an SSO session.
                            idToSet = new UserId(localUid, appId, null, null);
                        } else {
                            idToSet = getUserId().withAppId(appId);
                        }

                        setUserId(idToSet);
                    }

                    EventPoster.post("evAppIdRegisterDevice", registerDeviceResponse.isOk());

                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);

    }

    /**
     * Calls the set-reset-flag URL with the given id's udid and app id, not the current id's. The
     * local id is not changed, and evAppIdUnregisterAllOthers carries the result. A null argument
     * throws at the udid read and ends silently in the catch.
     */
    public void performUnregisterAllOthers(final UserId userId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    App.log(TAG, "performing unregister all others devices");
                    String url = App.get().getCurrentAppContext().getSettings().getSetResetFlagUrl();

                    final String udid = userId.udid;
                    final String appId = userId.appId;

                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    uri.appendQueryParameter(K_UDID, udid);
                    uri.appendQueryParameter("appid", appId);
                    Uri fin = uri.build();

                    UnregisterAllOthersResponse response = new UnregisterAllOthersResponse();
                    P4pHttp.RequestBuilder appRequest = App.get().getP4pHttp().getAppRequest(fin);
                    appRequest.setProcessor(response);
                    appRequest.execute();

                    if (!response.httpOk()) {
                        App.get().getScheduledExecutor().schedule(this, 120, TimeUnit.SECONDS);
                        return;
                    }

                    if (!response.isOk()) {
                        App.log(TAG, "performUnregisterAllOthers failed! Error message: " + response.getError());
                    } else {
                        App.log(TAG, "performUnregisterAllOthers successful");
                    }

                    EventPoster.post("evAppIdUnregisterAllOthers", response.isOk());

                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);
    }

    /**
     * Unregisters the given id's udid and app id. On success it clears the app id of the current
     * id directly under the monitor, starts a new app id fetch through the app's manager and posts
     * evAppIdUnregisterDevice with true. A status other than ok only logs and posts nothing. A
     * null argument passes the log line but throws at the udid read.
     */
    public void performUnregisterDevice(final UserId userId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    // only the udid is logged, the user id also holds the SSO token
                    App.log(TAG, "performing unregister device for " + (userId == null ? null : userId.udid));
                    String url = App.get().getCurrentAppContext().getSettings().getUnregisterDeviceUrl();

                    final String udid = userId.udid;
                    final String appId = userId.appId;

                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    uri.appendQueryParameter(K_UDID, udid);
                    uri.appendQueryParameter("appid", appId);
                    Uri fin = uri.build();

                    UnregisterDeviceResponse unregisterDeviceResponse = new UnregisterDeviceResponse();
                    P4pHttp.RequestBuilder appRequest = App.get().getP4pHttp().getAppRequest(fin);
                    appRequest.setProcessor(unregisterDeviceResponse);
                    appRequest.execute();

                    if (!unregisterDeviceResponse.httpOk()) {
                        App.get().getScheduledExecutor().schedule(this, 120, TimeUnit.SECONDS);
                        return;
                    }

                    if (!unregisterDeviceResponse.isOk()) {
                        App.log(TAG, "performUnregisterDevice failed! Error message: " + unregisterDeviceResponse.getError());
                        return;
                    }

                    // Changing the field directly, rather than through setUserId, posts no user id
                    // event and saves nothing; the follow-up fetch then stores the server's answer
                    // through setUserId.
                    synchronized (AppIdManager.this) {
                        if (mCurrUserId != null) mCurrUserId = mCurrUserId.withAppId(null);
                    }

                    App.log(TAG, "performUnregisterDevice successful for " + udid);
                    App.get().getAppIdManager().performAppIdGet();

                    EventPoster.post("evAppIdUnregisterDevice", unregisterDeviceResponse.isOk());

                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);
    }

    /**
     * Serialises the id to JSON, encrypts it with the same derived key and algorithm as the
     * loader, Base64-encodes it and commits it to preferences on the executor.
     */
    protected void saveUserIdModel(UserId id) {
        final UserId idToSave = id;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonPlain = idToSave.toJson().toString();

                    String rawKey = App.get().getAppConfig().getUserIdModelPassword();
                    byte[] keyBytes = rawKey.getBytes("US-ASCII");

                    String encB64 = null;
                    try {
                        byte[] keyBytes2 = CryptoUtils.deriveKey(keyBytes);
                        SecretKeySpec key = new SecretKeySpec(keyBytes2, CryptoUtils.ALGORITHM);
                        Cipher cipher = Cipher.getInstance(CryptoUtils.ALGORITHM);
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        byte[] encBytes = cipher.doFinal(jsonPlain.getBytes(CryptoUtils.CHARSET));
                        encB64 = android.util.Base64.encodeToString(encBytes, Base64.DEFAULT);

                    } catch (Throwable th) {
                    }

                    // If encryption failed, encB64 is null, and putString with null removes the
                    // saved model instead of storing one.
                    App.get().getAppPreferences().edit().putString(USERID_MODEL_PREF, encB64).commit();
                } catch (Throwable th) {
                }
            }
        };
        App.get().getScheduledExecutor().execute(task);
    }

    /**
     * Used for ids read from storage. It posts evUserIdEstablished when none was set,
     * evUserIdChanged when the id differs from its previous one, else evUserIdrefreshed, and it
     * never saves. Example: at start-up current is null, so previousUserId is null, isChanged is
     * true and evUserIdEstablished is posted.
     */
    protected synchronized void setLoadedUserId(UserId userId) {
        boolean isFirstSet = mCurrUserId == null;
        mCurrUserId = userId;
        if (mCurrUserId.isChanged()) {
            EventPoster.post(isFirstSet ? "evUserIdEstablished" : "evUserIdChanged", mCurrUserId);
        } else {
            EventPoster.post("evUserIdrefreshed", mCurrUserId);
        }
    }

    /**
     * Like setLoadedUserId, but a changed id is also saved. Example: with current {d1,a1,s1,t1}, a
     * server reply with app id a2 makes isChanged true, so evUserIdChanged is posted and the id is
     * saved encrypted. The same four values give evUserIdrefreshed and no save.
     */
    protected synchronized void setUserId(UserId userId) {
        boolean isFirstSet = mCurrUserId == null;
        mCurrUserId = userId;
        if (mCurrUserId.isChanged()) {
            EventPoster.post(isFirstSet ? "evUserIdEstablished" : "evUserIdChanged", mCurrUserId);
            saveUserIdModel(mCurrUserId);

        } else {
            EventPoster.post("evUserIdrefreshed", mCurrUserId);
        }
    }

    /**
     * Hook: a non-null value is sent as old_udid on the first fetch.
     */
    protected String getOldUdid() {
        return null;
    }

    /**
     * Collects the app id reply: status defaults to error when missing, new and reset are true
     * only for the integer 1, and the other fields default to null. All stay unset, status
     * included, if the body is not a JSON object.
     */
    protected static class AppIdGetResponse extends P4pHttp.BaseResponseProcessor {

        private JSONObject response;
        private String status;
        private String ssoId;
        private String appId;
        private String ssoToken;
        private boolean newUser;
        private boolean resetRequested;

        public String getAppId() {
            return appId;
        }

        public String getSsoId() {
            return ssoId;
        }

        public String getSsoToken() {
            return ssoToken;
        }

        public boolean isNewUser() {
            return newUser;
        }

        public boolean isResetRequested() {
            return resetRequested;
        }

        public boolean isOk() {
            // Case-insensitive, so OK and Ok also pass.
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response r) {
            try {
                response = getResponseAsJSONObject(r);
                if (response == null) return r;

                status = response.optString("status", "error");
                appId = response.optString(K_APPID, null);
                ssoId = response.optString("p4pssoId", null);
                ssoToken = response.optString("ssoToken", null);
                newUser = response.optInt("new", 0) == 1;
                resetRequested = response.optInt("reset", 0) == 1;

            } catch (Throwable th) {
                r.setProcessingError(th);
            }
            return r;
        }

    }

    /**
     * Register reply: status defaults to error, and error holds the text "error" when the server
     * sends none, even on success.
     */
    protected static class RegisterDeviceResponse extends P4pHttp.BaseResponseProcessor {

        private JSONObject response;
        private String status;
        private String error;

        public String getError() {
            return error;
        }

        public boolean isOk() {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response r) {
            try {
                response = getResponseAsJSONObject(r);
                if (response == null) return r;

                status = response.optString("status", "error");
                response.optString("payments", "");
                error = response.optString("error", "error");

            } catch (Throwable th) {
                r.setProcessingError(th);
            }
            return r;
        }

    }

    /**
     * Same status and error parsing as the register reply, for the unregister endpoint.
     */
    protected static class UnregisterDeviceResponse extends P4pHttp.BaseResponseProcessor {

        private JSONObject response;
        private String status;
        private String error;

        public String getError() {
            return error;
        }

        public boolean isOk() {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response r) {
            try {
                response = getResponseAsJSONObject(r);
                if (response == null) return r;

                status = response.optString("status", "error");
                error = response.optString("error", "error");

            } catch (Throwable th) {
                r.setProcessingError(th);
            }
            return r;
        }

    }

    /**
     * Same parsing again, for the set-reset-flag call of performUnregisterAllOthers.
     */
    protected static class UnregisterAllOthersResponse extends P4pHttp.BaseResponseProcessor {

        private JSONObject response;
        private String status;
        private String error;

        public String getError() {
            return error;
        }

        public boolean isOk() {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response r) {
            try {
                response = getResponseAsJSONObject(r);
                if (response == null) return r;

                status = response.optString("status", "error");
                error = response.optString("error", "error");

            } catch (Throwable th) {
                r.setProcessingError(th);
            }
            return r;
        }
    }

    /**
     * Query parameter name for the value returned by getOldUdid.
     */
    private static final String PARAM_OLD_UDID = "old_udid";
}
