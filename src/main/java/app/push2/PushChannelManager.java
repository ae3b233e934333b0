/*
 * Keeps a list of push channels from the push server and a per-channel boolean in app preferences,
 * and reconciles the two. requestSync fetches the list, caches the raw JSON and seeds preferences
 * for channels with no stored value. It then sends every channel whose preference is true back to
 * the server as one bulk subscription, so after the first sync local preferences win.
 * requestSubcribeToChannel changes one preference and resyncs, while
 * requestExclusiveSubcribeToChannels sends a bulk subscription first and then overwrites all
 * preferences with the server's answer. The channel list and its id map are replaced together
 * under the object lock and rebuilt lazily from the cached response.
 */
package app.push2;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.ApiParams;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Push-channels handling
 * <p>
 * Syncs local subscriptions data with server and vice-verca
 */
public abstract class PushChannelManager extends FcmPushHandler {
    /**
     * Holds the raw JSON of the last successful channel list response, which getCurrChannelList
     * parses when the in-memory list is null.
     */
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";
    /**
     * Prefix for each channel's boolean preference; channel sports is stored under
     * prefChannelSubscribed-sports.
     */
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";
    public static final String TAG = "b";
    public static final boolean DBG = false;

    /**
     * Both collections are replaced together by setCurrChannelList and getCurrChannelList under
     * the object lock; the map indexes the same channel objects by id.
     */
    protected Map<String, PushChannel> mCurrChannelsById;
    protected List<PushChannel> mCurrChannels;

    /**
     * Automatic re-enable attempts left when the server reports pushes off; each such
     * evPushStateUpdated uses one, and the count never resets.
     */
    protected int pushEnableTrialsLeft = 5;

    /**
     * Runs after the PushManager and FcmPushHandler constructors, so the evAppInitDone
     * registration and token request have already happened. pushesEnabledOnAppLevel is also false
     * while no token is stored, so a missing token alone triggers the enable request before the
     * first channel sync starts.
     */
    public PushChannelManager() {
        EventPoster.register("evPushStateUpdated", this);
        if (!pushesEnabledOnAppLevel())
            setPushesEnabledOnAppLevel(true);
        requestSync();
    }

    /**
     * Parsing happens before any field is assigned, so a malformed response throws into the catch
     * and leaves the previous lists and cache unchanged; on success the raw response is cached for
     * later reloads.
     */
    private synchronized void setCurrChannelList(String serverResponse) {
        try {
            mCurrChannels = parsePushChannelList(serverResponse);
            mCurrChannelsById = new HashMap<>();
            for (PushChannel pushChannel : mCurrChannels) {
                pushChannel.storeDefaultSubscription();
                mCurrChannelsById.put(pushChannel.getId(), pushChannel);
            }
            //Cache the response in prefs

            SharedPreferences.Editor preferencesEditor = editPrefs();


            preferencesEditor.putString(PREF_LAST_CHANNELS_RESPONSE, serverResponse).commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only lang is optional: it is appended when langcode is non-null, after the appid and udid
     * parameters.
     */
    protected String getAllChannelsListWithSubscriptionStatusUrl(String app_id,  String udid, String langcode) {
        String url = getBasePushServerUrl() + "/directpush/puchannel?appid=" + app_id + "&udid=" + udid;
        if (langcode != null) url += "&lang=" + langcode;
        return url;
    }


    /**
     * Derives the channel server root from the general push URL by removing every /mobile
     * substring, since String.replace replaces all occurrences; returns null when no push URL is
     * configured.
     */
    protected String getBasePushServerUrl() {
        String general_url = App.get().getCurrentAppContext().getSettings().getPushServerUrl();
        return general_url == null ? null : general_url.replace("/mobile", "");
    }


    /**
     * subscribedchannels is a comma-joined id list such as a,b and goes into the channel parameter
     * as given.
     */
    protected String getBulkSubscribeUrl(String app_id,  String udid, String subscribedchannels) {
        return getBasePushServerUrl() + "/directpush/puchannel?appid=" + app_id + "&udid=" + udid + "&opcode=bulksubscribe" + "&channel=" + subscribedchannels;
    }

    /**
     * Linear search over the current list, which is loaded from cache if needed. An unknown id
     * yields a new local channel that is not added to the list, yet its constructor still stores a
     * true preference if none exists.
     */
    public PushChannel getChannel(String channelId) {
        List<PushChannel> channels = getCurrChannelList();
        for (int i = 0; i < channels.size(); i++) {
            PushChannel c = channels.get(i);
            if (c.getId().equals(channelId)) return c;
        }
        return new PushChannel(channelId);
    }

    /**
     * Reads the stored preference for an id without loading the channel list; a missing preference
     * means false.
     */
    public boolean getChannelSubscribeStatusSaved(String prefChannelId) {

        String id = PREF_CHANNEL_PREFFIX + prefChannelId;
        return getPrefs().getBoolean(id, false); //by default push subscribe is OFF
    }

    /**
     * On first use, the cached response, or an empty array when nothing is cached, is parsed and
     * indexed. A parse failure is swallowed and leaves an empty list and map, so callers never get
     * null. Building channels from the cache also seeds any missing preferences.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
        try {
            if (mCurrChannels == null) {
                String serverResponse = getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]"); //last response cached in prefs
                mCurrChannels = parsePushChannelList(serverResponse);
                // Channels rebuilt from the cache are put into the map as well, so lookups by id
                // find them.
                mCurrChannelsById = new HashMap<>();
                for (PushChannel c : mCurrChannels) mCurrChannelsById.put(c.getId(), c);
            }
        } catch (Throwable t) {
        }
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<>();
            mCurrChannelsById = new HashMap<>();
        }
        return mCurrChannels;
    }

    /**
     * Builds a single-channel subscribe or unsubscribe URL with the same base and query layout as
     * the list URL.
     */
    protected String getSubscribeUrl(String app_id, String udid, boolean subscribeVsUnsubscribe, String channel) {
        StringBuilder url = new StringBuilder(getBasePushServerUrl() + "/directpush/puchannel?appid=" + app_id + "&udid=" + udid);

        if (subscribeVsUnsubscribe) {
            url.append("&opcode=subscribe");

        } else {
            url.append("&opcode=unsubscribe");
        }

        // and now set channel id
        url.append("&channel=" + channel);
        return url.toString();
    }

    /**
     * Each array element is read as a string and parsed into an object. id is required, so an
     * element without it throws and the whole list is rejected; name defaults to empty and
     * subscribed to false. Creating each channel seeds its preference from subscribed if none
     * exists.
     */
    protected List<PushChannel> parsePushChannelList(String serverResponse) throws JSONException {
        ArrayList<PushChannel> res = new ArrayList<>();

        JSONArray array = new JSONArray(serverResponse);

        for (int i = 0; i < array.length(); i++) {
            JSONObject it = new JSONObject(array.getString(i));
            res.add(new PushChannel(it.getString("id"), it.optString("name"), it.optBoolean("subscribed", false)));
        }

        return res;
    }


    /**
     * Writes pushState only when the channel has no stored preference, so an existing choice is
     * never overwritten.
     */
    public void setDafaultSubscribeStatus(String prefChannelId, boolean pushState) {
        String id = PREF_CHANNEL_PREFFIX + prefChannelId;
        if (!getPrefs().contains(id)) {
            //Create pref only if doesn't exist
            editPrefs().putBoolean(id, pushState).commit();
        }
    }

    /**
     * When the server reports pushes off, a re-enable request is scheduled 30 seconds later and
     * the event is consumed, up to five times in total; e.g. on the sixth off report the counter
     * is zero and the event reaches PushManager.uiEvent. On-state events and other event names
     * always go to the superclass.
     */
    @Override
    public boolean uiEvent(String evName, Object param) {

        if (evName.equals("evPushStateUpdated")) {
            // The param is expected to be the boolean state posted by
            // updatePushesEnabledOnAppLevel; any other type throws ClassCastException here.
            boolean state = (Boolean) param;
            //Push notifications disabled on app level
            if (state == false && pushEnableTrialsLeft > 0) {
                pushEnableTrialsLeft--;
                //try to reenable before firing the event
                App.get().getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        setPushesEnabledOnAppLevel(true);

                    }
                }, 30, TimeUnit.SECONDS);
                return true;
            }
        }
        return super.uiEvent(evName, param);
    }

    /**
     * Every refresh of the app-level state also resyncs all channels, including the refresh that
     * evAppInitDone triggers.
     */
    @Override
    public void updatePushesEnabledOnAppLevel() {
        super.updatePushesEnabledOnAppLevel();
        requestSync();
    }

    /**
     * Sends the given ids as one bulk subscription. Only if that succeeds is the full list fetched
     * again, and then every channel's preference is overwritten with the server's subscribed flag
     * instead of only seeded. Null or empty input sends nothing.
     */
    public void requestExclusiveSubcribeToChannels(final String... channels) {

        if (channels == null || channels.length == 0) return; //noop
        String clist = TextUtils.join(",", channels);
        final String appId = App.get().getApiParams().getAppId();
        final ApiParams params = App.get().getApiParams();
        final String udid = params.getUdid();
        final String lang = params.getLanguage();
        String url = getBulkSubscribeUrl(appId, udid, clist);
        P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(url);


        rb.setProcessor(new P4pHttp.StringProcessor() {
            @Override
            public P4pHttp.Response processResponse(P4pHttp.Response response) {
                super.processResponse(response);

                if (response.isSuccessful()) {
                    String innerUrl = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
                    P4pHttp.RequestBuilder rb2 = App.get().getP4pHttp().getRequest(innerUrl);

                    rb2.setProcessor(new P4pHttp.StringProcessor() {
                        @Override
                        public P4pHttp.Response processResponse(P4pHttp.Response response) {
                            super.processResponse(response);
                            if (response.isSuccessful()) {

                                String serverResponse = response.getBody();
                                setCurrChannelList(serverResponse);


                                // Unlike storeDefaultSubscription, this overwrites existing
                                // choices so that local state matches the server after the bulk
                                // call.
                                for (PushChannel ch : getCurrChannelList()) {
                                    boolean isSubs = ch.subscribedOnServer;
                                    editPrefs().putBoolean(ch.prefKey, isSubs).commit();
                                }


                            }
                            return response;
                        }
                    });
                    rb2.build().execute();
                }

                // Posted whether or not the bulk call succeeded, with whatever list is current at
                // this point; the inner refresh posts nothing itself.
                EventPoster.post("evPushchannelsUpdate", getCurrChannelList());
                return response;
            }
        });

        rb.build().execute();
    }


    //Synchronise single channel
    public void requestSubcribeToChannel(String channelId, final boolean subscribe) {
        PushChannel ch;
        // The list is loaded and the channel found or created under the lock so list and map stay
        // consistent. A new channel's constructor may store true, which the next write replaces
        // with the requested value; e.g. unknown channel x with subscribe false ends up stored
        // false and is left out of the bulk list.
        synchronized (this) {
            getCurrChannelList();
            ch = mCurrChannelsById.get(channelId);
            if (ch == null) {
                ch = new PushChannel(channelId);
                mCurrChannels.add(ch);
                mCurrChannelsById.put(channelId, ch);
            }
        }

        editPrefs().putBoolean(ch.prefKey, subscribe).commit();

        // The sync sends all true preferences to the server, which is how this single change
        // reaches it.
        requestSync();
    }


    //Synchronise all channels
    public List<PushChannel> requestSync() {
        // A successful body replaces the list and cache; then every channel whose preference is
        // true, whether the list is fresh or cached, is sent back in one bulk subscription so the
        // server matches local choices. The return value is whatever getCurrChannelList holds once
        // execute returns, and null only when something throws.
        try {
            final String appId = App.get().getApiParams().getAppId();

            final ApiParams params = App.get().getApiParams();
            final String udid = params.getUdid();
            final String lang = params.getLanguage();
            final String url = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);

            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(url);

            rb.setProcessor(new P4pHttp.StringProcessor() {
                @Override
                public P4pHttp.Response processResponse(P4pHttp.Response response) {
                    super.processResponse(response);

                    if (response.isSuccessful()) {
                        final String  serverResponse = response.getBody();
                        setCurrChannelList(serverResponse);

                    }

                    final ArrayList<String> subscribedChannels = new ArrayList<>();
                    List<PushChannel> channels = getCurrChannelList();
                    // With no channels at all, neither the bulk call nor evPushchannelsUpdate
                    // happens; with channels but none subscribed, an empty channel parameter is
                    // still sent.
                    if (channels.size() == 0) return response; //noop

                    for (int i = 0; i < channels.size(); i++) {
                        PushChannel chan = channels.get(i);
                        if (chan.isSubscribed())
                            subscribedChannels.add(chan.getId());
                    }


                    // E.g. channel a stored true and channel b stored false give channel=a.
                    String clist = TextUtils.join(",", subscribedChannels);
                    String url = getBulkSubscribeUrl(appId, udid, clist); //auto-fix sync
                    P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getRequest(url);

                    rb.build().execute();

                    EventPoster.post("evPushchannelsUpdate", getCurrChannelList());

                    return response;
                }
            });
            rb.build().execute();
            return getCurrChannelList();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Inner class, so its preference reads and writes go through the enclosing manager's getPrefs
     * and editPrefs. The live subscription state is the preference under prefKey;
     * subscribedOnServer only supplies its default.
     */
    public class PushChannel {

        protected String channelId;
        protected String prefKey; //definining key
        protected String name; //presentation label
        /**
         * Value reported by the server, or true for locally created channels; used as the
         * preference default and copied over the preference after an exclusive subscribe.
         */
        protected boolean subscribedOnServer;
        /**
         * True only for channels built from an id alone rather than from a server response.
         */
        protected boolean local = false;


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PushChannel{");
            sb.append("id='").append(channelId).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", subscribedOnServer=").append(subscribedOnServer);
            sb.append(", local=").append(local);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Seeds the preference from the server flag if the channel has no stored value yet.
         */
        public PushChannel(String channelId, String name, boolean subscribed) {
            this.channelId = channelId;
            this.prefKey = PREF_CHANNEL_PREFFIX + channelId;
            this.name = name;
            this.subscribedOnServer = subscribed;
            storeDefaultSubscription();
        }

        /**
         * Builds a channel the server did not report; because subscribedOnServer is true, a
         * channel with no stored preference starts out subscribed.
         */
        public PushChannel(String channelId) {
            this.channelId = channelId;
            this.prefKey = PREF_CHANNEL_PREFFIX + channelId;
            this.name = null;
            this.local = true;
            this.subscribedOnServer = true; //default - subscribe
            storeDefaultSubscription();
        }

        public String getId() {
            return channelId;
        }

        /**
         * Reads the preference only, so it reflects the local choice rather than the server flag;
         * a missing preference means false.
         */
        public synchronized boolean isSubscribed() {
            return getPrefs().getBoolean(prefKey, false);
        }

        // Stores the server subscription state only if no local pref exists yet
        public void storeDefaultSubscription() {
            if (!getPrefs().contains(prefKey))
                editPrefs().putBoolean(prefKey, subscribedOnServer).commit();
        }

    }
}
