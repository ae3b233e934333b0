/*
 * Stores the push token and the app-level push state in app preferences, calls the push server's
 * register, setpushstate and getpushstate operations, and turns incoming messages into
 * notifications. Server replies are JSON objects whose errorCode must equal OK, in any case,
 * before local state changes. A failed token registration is kept and retried when evAppInitDone
 * arrives, which also refreshes the app-level state from the server and posts evPushStateUpdated.
 * newPushState holds a requested state until the server confirms it and takes precedence over the
 * stored one meanwhile.
 */
package app.push2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.notification.NotificationBuilder;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.util.IntentFactory;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Push-messages management
 * <p>
 * Registers the push token, keeps the app-level push state in sync with the server
 * and shows incoming push messages as notifications.
 */
public class PushManager implements EventListener {
    public static final String TAG = "P4PLib2";

    /**
     * Stored by registerWithToken before the register request is sent; pushesEnabledOnAppLevel
     * treats a missing or empty token as disabled.
     */
    public static final String PREF_PUSH_TOKEN_KEY = "pushToken";
    /**
     * Server-confirmed app-level state, written by setPushesEnabledOnAppLevel on an OK reply and
     * by updatePushesEnabledOnAppLevel.
     */
    public static final String PREF_PUSH_STATE = "pushState";
    public static final String EXTRA_PUSH_MSG = "extraPushMessage";
    /**
     * Same string as EXTRA_PUSH_MSG, so both names refer to one intent extra key.
     */
    public static final String EXTRA_PUSH_CHANNEL_NAME = EXTRA_PUSH_MSG;


    /**
     * Requested state awaiting confirmation; while non-null it overrides PREF_PUSH_STATE, and only
     * an OK setpushstate reply clears it.
     */
    private Boolean newPushState = null;
    private String registerTokenPending = null; //failed registrations, retried on app init

    /**
     * evAppInitDone drives the pending-registration retry and the state refresh in uiEvent.
     */
    public PushManager() {
        EventPoster.register("evAppInitDone", this);
    }


    /**
     * Each call opens a new editor on the shared app preferences; writes in this package call
     * commit, which writes synchronously.
     */
    protected SharedPreferences.Editor editPrefs() {
        return App.get().getAppPreferences().edit();
    }

    protected SharedPreferences getPrefs() {
        return App.get().getAppPreferences();
    }

    /**
     * Returns the last token stored by registerWithToken, or null if none was stored.
     */
    public String getToken() {
        return getPrefs().getString(PREF_PUSH_TOKEN_KEY, null);
    }


    /**
     * Each non-null text goes into the launch intent as an extra, and the same fields go to the
     * notification builder. A non-null sound selects the dispatcher's sound-configured builder,
     * null the silent policy's builder. Always returns true.
     */
    protected boolean onPushMessageReceived(final String title, final String message, final Uri sound, String action, Map<String,String> arr_data) {

        Intent notifIntent = IntentFactory.getInstance().createLaunchIntent();
        //Generate notification

        if (title != null)
            notifIntent.putExtra("extraNotificationTitle", title);
        if (message != null)
            notifIntent.putExtra("extraNotificationDescription", message);
        if (action != null)
            notifIntent.putExtra("extraNotificationAction", action);

        // Keeps the existing flags and adds CLEAR_TOP, which closes activities above the target if
        // it is already in the task.
        notifIntent.setFlags(notifIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (sound!=null){
            NotificationBuilder noteBuilder = App.get().getNotificationDispatcher().withSound(sound).createBuilder(notifIntent, arr_data);
            noteBuilder.setTitle(title);
            noteBuilder.setText(message);
            noteBuilder.setSound(sound );
            noteBuilder.setExtras(arr_data);
            noteBuilder.show();
        } else { //No sound passed along
            NotificationBuilder noteBuilder = App.get().getNotificationDispatcher().getSilentPolicy().createBuilder(notifIntent, arr_data);
            noteBuilder.setTitle(title);
            noteBuilder.setText(message);
            noteBuilder.setSound(sound );
            noteBuilder.setExtras( arr_data);
            noteBuilder.show();
        }
        return true;
    }


    /**
     * E.g. a stored token with no pending request and no stored state gives true; a null or empty
     * token gives false whatever the state. The result is logged on every call.
     */
    public boolean pushesEnabledOnAppLevel() {
        SharedPreferences prefs = getPrefs();
        String token = prefs.getString(PREF_PUSH_TOKEN_KEY, null);
        boolean state = this.newPushState != null ? newPushState : prefs.getBoolean(PREF_PUSH_STATE, true);
        boolean res = token != null && token.length() > 0 && state;
        App.log(TAG, "pushesEnabledOnAppLevel: "+res);
        return res;
    }


    /**
     * Sends only when context, settings and push server URL all exist; otherwise the token is kept
     * pending and false is returned. The token is saved locally before the request, and the
     * response handler keeps it pending unless the reply's errorCode is OK.
     */
    public boolean registerWithToken(final String token) {
        try {
            if (App.get().getCurrentAppContext() != null && App.get().getCurrentAppContext().getSettings() != null && App.get().getCurrentAppContext().getSettings().getPushServerUrl() != null) {
                editPrefs().putString(PREF_PUSH_TOKEN_KEY, token).commit();
                final String appId = App.get().getApiParams().getAppId();
                // The token is URL-encoded as UTF-8 and the query is appended directly to the push
                // server URL.
                String url = "?opcode=register&token="
                        + URLEncoder.encode(token, "utf-8")
                        + "&appid=" + appId;
                url += "&newsstand=0";

                P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(App.get().getCurrentAppContext().getSettings().getPushServerUrl() + url);
                rb.setProcessor(new P4pHttp.StringProcessor() {
                    @Override
                    public P4pHttp.Response processResponse(P4pHttp.Response response) {
                        super.processResponse(response);

                        // Any reply other than a parsable JSON object with errorCode OK keeps the
                        // token pending for the next evAppInitDone.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject map = new JSONObject(response.getBody());
                                String code = map.optString("errorCode");
                                if (code.equalsIgnoreCase("OK")) {
                                    registerTokenPending = null;
                                }else{
                                    registerTokenPending = token;
                                }
                            } catch (Throwable e) {
                                registerTokenPending = token;
                            }

                        }else{
                            registerTokenPending = token;
                        }
                        return response;
                    }
                });

                rb.build().execute();

                // Reached once the request has been issued; true is returned whatever the server
                // replies.
                registerTokenPending = null;
                return true;
            } else registerTokenPending = token;
        } catch (Throwable t) {
            registerTokenPending = token;
        }
        return false; //no registration sent
    }


    /**
     * newPushState is set before the request, so pushesEnabledOnAppLevel reports the requested
     * value at once. An OK reply stores it and posts evPushStateSaved; a non-OK or unparsable
     * reply, or a failure building the request, posts evPushStateSaveFailed. An unsuccessful HTTP
     * response posts nothing and leaves newPushState pending.
     */
    public void setPushesEnabledOnAppLevel(final boolean enabled) {


        try {
            newPushState = enabled;
            final String appId = App.get().getApiParams().getAppId();
            String url = "?opcode=" + (enabled ? "setpushstateon" : "setpushstateoff") + "&appid=" + appId;

            url += "&newsstand=0";

            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(App.get().getCurrentAppContext().getSettings().getPushServerUrl() + url);
            rb.setProcessor(new P4pHttp.StringProcessor() {
                @Override
                public P4pHttp.Response processResponse(P4pHttp.Response response) {
                    super.processResponse(response);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject map = new JSONObject(response.getBody());
                            String code = map.optString("errorCode");
                            if (code.equalsIgnoreCase("OK")) {
                                editPrefs().putBoolean(PREF_PUSH_STATE, enabled).commit();
                                newPushState = null;
                                EventPoster.post("evPushStateSaved", new Boolean(enabled));
                            } else EventPoster.post("evPushStateSaveFailed",null);
                        } catch (Throwable e) {
                            EventPoster.post("evPushStateSaveFailed",null);
                        }
                    }
                    return response;
                }
            });

            rb.build().execute();
        } catch (Throwable t) {
            EventPoster.post("evPushStateSaveFailed",null);
        }
    }


    /**
     * Only evAppInitDone is acted on, and every event returns true; a non-empty pending token is
     * re-registered before the state refresh.
     */
    @Override
    public boolean uiEvent(String evName, Object param) {
        if (evName.equals("evAppInitDone")){
            if (registerTokenPending!=null && registerTokenPending.length() > 0){
                registerWithToken(registerTokenPending);
            }
            updatePushesEnabledOnAppLevel();
        }
        return true;
    }

    /**
     * On an OK reply the state field is stored and posted as evPushStateUpdated. Any value other
     * than true, in any case, means off and a missing field means on; e.g. FALSE gives false.
     * newPushState is not cleared here, so a pending request still takes precedence, and failures
     * change nothing.
     */
    public void updatePushesEnabledOnAppLevel() {
        try {
            String url = "?opcode=getpushstate&appid=" + App.get().getApiParams().getAppId();
            url += "&newsstand=0";

            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(App.get().getCurrentAppContext().getSettings().getPushServerUrl() + url);
            rb.setProcessor(new P4pHttp.StringProcessor() {
                @Override
                public P4pHttp.Response processResponse(P4pHttp.Response response) {
                    super.processResponse(response);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject map = new JSONObject(response.getBody());

                            String code = map.optString("errorCode");
                            if (code.equalsIgnoreCase("OK")) {
                                boolean state = map.optString("state", "true").equalsIgnoreCase("true");
                                editPrefs().putBoolean(PREF_PUSH_STATE, state).commit();
                                EventPoster.post("evPushStateUpdated", state);
                            }
                        } catch (Throwable e) {
                            //NOP
                        }

                    }
                    return response;
                }
            });
            rb.build().execute();
        } catch (Throwable t) {
            //NOP
        }
    }

}
