package com.obnomex.p4p.tmgs;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;

import app.groups.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide manager for topic monitor, search, bookmarks and topic push subscriptions. Every
 * TMGSQuery result reaches it through EV_QUERY_RESULT_SET_UPDATED, and uiEvent routes each result
 * by query type into the state held here.
 */
public class TmgsManager implements EventListener {
    public final static boolean DBG = false;

    // TOPIC MONITOR
    public final static String EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED";
    public final static String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";
    public final static String EV_SUGGESTION_FOLDERS_UPDATED = "EV_SUGGESTION_FOLDERS_UPDATED";
    public final static String EV_TOPIC_PUSH_STATE_CHANGED = "EV_TOPIC_PUSH_STATE_CHANGED";

    public final static String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";
    public final static String EV_BOOKMARKS_LOADED = "EV_BOOKMARKS_LOADED";
    public final static String EV_REMOVE_TMGS_ITEM = "EV_TMGS_ITEM";
    public static final String EV_BOOKMARKS_SYNC_STATUS_CHANGED = "EV_BOOKMARKS_SYNC_STATUS_CHANGED";
    public static final String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";;
    public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
    public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";
    public static final String CACHE_SUGGESTIONS = "SUGGESTIONS";
    public static final String CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";
    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";

    private static final String TAG = "TMGSManager";

    public static final String CACHE_UNREAD_ARTICLES = "UNREAD_ARTICLES";
    public static final String CACHE_PUSH_SUBSCRIPTIONS = "PUSH_SUBSCRIPTIONS";
    protected TmgsBaseManager mAppCallback;
    /**
     * This is a single worker thread. Push subscription add, delete and list requests run here one
     * at a time, in the order they were submitted.
     */
    protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();
    protected int mTmNewHitscount = 0;
    protected TMGSQuery mLastTmGetQuery;
    protected TMGSQuery mLastBookmarksQuery;
    protected TMGSQuery mLastSearchQuery;
    protected List<TopicData> mTopicFolders;
    protected List<TopicData> mSuggestionFolders;
    protected Map<String, TopicData> mTopicFoldersByPhrase;
    protected Map<String, TopicData> mTopicFoldersByGsId;
    protected Map<String, Integer> mTmNewHitscountByGsId;

    protected String mAccessibleIssuesIdsStringCache;
    protected String mDownloadedIssuesIdsStringCache;

    protected StartupTrigger mStartupTrigger;
    protected static TmgsManager mSingleton;
    private Set<String> mSubscribedTopicsIds;

    protected TmgsManager(TmgsBaseManager appCallback) {
        mAppCallback = appCallback;
        mStartupTrigger = createStartupTrigger();
        EventPoster.register(EV_QUERY_RESULT_SET_UPDATED,this);

    }

    public static TmgsManager get() {
        return mSingleton;
    }

    public static void init(TmgsBaseManager appCallback) {
        // A second init with the same callback does nothing. A different callback replaces the
        // singleton, and the new instance's startup trigger is checked at once.
        if (mSingleton != null && mSingleton.getAppCallback() == appCallback) {
            return;
        }
        mSingleton = new TmgsManager(appCallback);
        mSingleton.getStartupTrigger().checkStartupTrigger();
    }

    /**
     * Runs only while the map is null. The map is assigned only after the whole JSON object has
     * been read, so a missing, empty or unparsable pref leaves it null and a later call tries
     * again. Counts of zero or below are dropped, e.g. {"a":2,"b":0} loads as {a=2}.
     */
    private void loadNewHitsByGsId() {
        if (mTmNewHitscountByGsId == null) {
            Map<String, Integer> newHits = new HashMap<>();
            String newHitsJson = App.get().getAppPreferences().getString(CACHE_UNREAD_ARTICLES, null);
            if (newHitsJson != null && newHitsJson.length() > 0) {
                try {
                    JSONObject newHitsObj = new JSONObject(newHitsJson);
                    Iterator<String> keys = newHitsObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int val = newHitsObj.optInt(key, 0);
                        if (val > 0) {
                            newHits.put(key, val);
                        }
                    }
                    mTmNewHitscountByGsId = newHits;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * After this call the set is never null. It is empty when nothing is stored, and callers
     * iterate it without a null check.
     */
    private void loadSubscribedTopicIds() {
        if (mSubscribedTopicsIds == null) {
            // Stored entries are copied into a set owned here, because the set returned by
            // getStringSet must not be modified.
            mSubscribedTopicsIds = new HashSet<>();
            Set<String> subs = App.get().getAppPreferences().getStringSet(CACHE_PUSH_SUBSCRIPTIONS, null);
            if (subs != null && subs.size() > 0) {
                mSubscribedTopicsIds.addAll(subs);
            }
        }
    }

    /**
     * Writes the whole map as one JSON object, e.g. {a=2, b=3} becomes {"a":2,"b":3}. An empty map
     * is stored as "{}", which loads back as an empty map rather than null. apply() writes
     * asynchronously.
     */
    private void saveNewHitsByGsId() {
        if (mTmNewHitscountByGsId != null) {
            SharedPreferences prefs = App.get().getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            try {
                JSONObject toStore = new JSONObject();

                for (String key : mTmNewHitscountByGsId.keySet()) {
                    toStore.put(key, mTmNewHitscountByGsId.get(key));
                }

                editor.putString(CACHE_UNREAD_ARTICLES, toStore.toString());
                editor.apply();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Persists the in-memory subscription set as it is now. Callers run this only after the server
     * has answered with status OK.
     */
    private void updateSubscribedTopicIds()
    {
        if(mSubscribedTopicsIds != null)
        {
            SharedPreferences prefs = App.get().getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(CACHE_PUSH_SUBSCRIPTIONS, mSubscribedTopicsIds);
            editor.apply();
        }
    }

    public TmgsBookmark addBookmark(TmgsContentItem article) {
        TmgsBookmark bm = mAppCallback.getBookmarksIO().addBookmark(article);
        mAppCallback.getBookmarksIO().saveAndSync();
        return bm;
    }

    /**
     * The local set changes right away, so hasPushSubscription reflects the change before the
     * server answers. Prefs are written and EV_TOPIC_PUSH_STATE_CHANGED is posted only when the
     * server replies with status OK. A null topic or an empty topicId does nothing.
     */
    public void addPushSubscription(final TopicData topicData) {
        if(mAppCallback != null && mAppCallback.useTopicPushSubscriptions()) {
            if (topicData == null) {
                return;
            }

            final String topicId = topicData.topicId;
            if (topicId != null && topicId.length() != 0) {
                // Check local cache first
                if(mSubscribedTopicsIds == null) {
                    loadSubscribedTopicIds();
                }

                if(!mSubscribedTopicsIds.contains(topicId)) {
                    mSubscribedTopicsIds.add(topicId);
                }

                Runnable drop = new Runnable() {
                    @Override
                    public void run() {
                        String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
                        if (baseUrl == null) {
                            return;
                        }

                        // This runs on the push executor, so the blocking HTTP call stays off the
                        // caller's thread.
                        Uri.Builder builder = Uri.parse(baseUrl + "/push_subscriptions/add").buildUpon();
                        builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                        builder.appendQueryParameter("appId", mAppCallback.getAppId());
                        String udid = mAppCallback.getUDID();
                        // Without a device id no request is sent, and the local set keeps the
                        // change that was already made.
                        if (udid == null) {
                            return;
                        }
                        builder.appendQueryParameter("udid", udid);
                        builder.appendQueryParameter("folderId", topicId);
                        P4pHttp.Response response = App.get().getP4pHttp().postRequest((builder.build().toString())).execute();
                        if (response.isSuccessful()) {
                            try {
                                String string = response.getBody();
                                JSONObject json = new JSONObject(string);
                                // optString gives "" when status is absent, so a reply without a
                                // status counts as not OK.
                                if (json.optString("status").equalsIgnoreCase("OK")) {
                                    updateSubscribedTopicIds();
                                    EventPoster.post(EV_TOPIC_PUSH_STATE_CHANGED, topicData);
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                };
                getPushExecutor().execute(drop);
            }
        }
    }

    protected StartupTrigger createStartupTrigger() {
        // Startup events are collected for a 2000 ms window and then handled together in
        // onAccumulatedEvents.
        return new StartupTrigger(2000L, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate", "evSsoStateChanged");
    }

    /**
     * Mirror of addPushSubscription. The id leaves the local set at once, and prefs and the event
     * follow only when the server confirms.
     */
    public void deletePushSubscription(final TopicData topicData) {
        if(mAppCallback != null && mAppCallback.useTopicPushSubscriptions())
        {
            if (topicData == null) {
                return;
            }

            final String topicId = topicData.topicId;

            if (topicId != null && topicId.length() != 0) {
                // Check local cache first
                if(mSubscribedTopicsIds == null) {
                    loadSubscribedTopicIds();
                }

                if(mSubscribedTopicsIds.contains(topicId)) {
                    mSubscribedTopicsIds.remove(topicId);
                }

                Runnable drop = new Runnable() {
                    @Override
                    public void run() {
                        String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
                        if (baseUrl == null) {
                            return;
                        }

                        Uri.Builder builder = Uri.parse(baseUrl + "/push_subscriptions/delete").buildUpon();
                        builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                        builder.appendQueryParameter("appId", mAppCallback.getAppId());
                        String udid = mAppCallback.getUDID();
                        if (udid == null) {
                            return;
                        }
                        builder.appendQueryParameter("udid", udid);
                        builder.appendQueryParameter("folderId", topicId);
                        P4pHttp.Response response = App.get().getP4pHttp().postRequest((builder.build().toString())).execute();
                        if (response.isSuccessful()) {
                            try {
                                String string = response.getBody();
                                JSONObject json = new JSONObject(string);
                                if (json.optString("status").equalsIgnoreCase("OK")) {
                                    updateSubscribedTopicIds();
                                    EventPoster.post(EV_TOPIC_PUSH_STATE_CHANGED, topicData);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                };
                getPushExecutor().execute(drop);
            }
        }
    }

    /**
     * Clears the two issue-id strings, so the next getter call rebuilds them from the current
     * document state.
     */
    public void destroyCache() {

        // Destroy the caches of the contained managers
        mAppCallback.destroyCache();

        // Destroy own structures
        mAccessibleIssuesIdsStringCache = null;
        mDownloadedIssuesIdsStringCache = null;
    }

    public void executeTopicMonitorMerge() {
        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_MERGE;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder.build().execute();
    }

    /**
     * Built once from the accessible documents and reused until destroyCache clears it.
     */
    public String getAccessibleIssuesIdsString() {
        if (mAccessibleIssuesIdsStringCache == null)
            mAccessibleIssuesIdsStringCache = Issue.idsToString(mAppCallback.getAccessibleDocuments());
        return mAccessibleIssuesIdsStringCache;
    }

    /**
     * Maps a query type to its endpoint, e.g. TOPIC_MONITOR_GET becomes baseUrl + "/tm/get".
     * Returns null when the base url is not set (the exception is caught here) or when the type
     * has no entry.
     */
    public String getApiUrl(TMGSQuery.QueryType type) {
        try {
            String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
            if (baseUrl == null) {
                throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");
            }

            switch (type) {
                case SEARCH:
                    return baseUrl + "/search";
                case TOPIC_MONITOR_GET:
                    return baseUrl + "/tm/get";
                case TOPIC_MONITOR_ADD:
                    return baseUrl + "/tm/add";
                case TOPIC_MONITOR_DELETE:
                    return baseUrl + "/tm/delete";
                case TOPIC_MONITOR_LIST:
                    return baseUrl + "/tm/list";
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    return baseUrl + "/tm/newarticlesnum";
                case TOPIC_MONITOR_MERGE:
                    return baseUrl + "/tm/merge";
                case BOOKMARKS_ORGANIZE:
                    return baseUrl + "/bookmarks";
                case TOPIC_MONITOR_SUGGESTIONS:
                    // Only the suggestions endpoint carries applicationId in the url itself.
                    return baseUrl + "/predefinedtopic" + "?applicationId=" + mAppCallback.getApplicationId();
                case SEARCH_COUNT:
                    return baseUrl + "/search/count";
                case SEARCH_COUNT_RESET:
                    return baseUrl + "/search/reset";
                default:
                    break;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    public TmgsBaseManager getAppCallback() {
        return mAppCallback;
    }

    public TmgsBookmark getBookmark(TmgsContentItem article) {
        return mAppCallback.getBookmarksIO().getBookmarkForArticle(article);
    }

    public TMGSQuery getBookmarks(TMGSFilter fs) {
        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder.query.mFilter = fs;
        queryBuilder.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());

        return queryBuilder.build();
    }

    /**
     * Built once from the downloaded issues and reused until destroyCache clears it.
     */
    public String getDownloadedIssuesIdsString() {
        if (mDownloadedIssuesIdsStringCache == null)
            mDownloadedIssuesIdsStringCache = Issue.idsToString(mAppCallback.getDownloadedIssues());
        return mDownloadedIssuesIdsStringCache;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public TMGSQuery getLastBookmarksQuery() {
        return mLastBookmarksQuery;
    }

    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public TMGSQuery getLastTmQuery() {
        return mLastTmGetQuery;
    }


    protected Executor getPushExecutor() {
        return getExecutor();
    }

    public StartupTrigger getStartupTrigger() {
        return mStartupTrigger;
    }

    public List<TopicData> getSuggestionFolders() {
        return mSuggestionFolders;
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * When per-topic counts are loaded and the unread indicator is on, this returns their sum,
     * e.g. {a=2, b=3} gives 5. Otherwise it returns the total from the last
     * TOPIC_MONITOR_NEW_HITS_COUNT result.
     */
    public int getTmNewHitsCount() {
        if (mTmNewHitscountByGsId == null || mAppCallback == null || !mAppCallback.useTopicUnreadIndicator())
            return mTmNewHitscount;
        else {
            int count = 0;
            for (String key : mTmNewHitscountByGsId.keySet()) {
                count += mTmNewHitscountByGsId.get(key);
            }

            return count;
        }
    }

    public TopicData getTopicFolderByGsId(String gsId) {
        if (mTopicFoldersByGsId == null)
            return null;

        return mTopicFoldersByGsId.get(gsId);
    }

    /**
     * The phrase must not be null. The map is looked up with the lower-cased phrase first, then
     * the folder list is scanned case-insensitively. The list and the map are assigned together in
     * updateFolders, so a non-null map means the list is non-null too.
     */
    public TopicData getTopicFolderByPhrase(String phrase) {
        if (mTopicFoldersByPhrase == null)
            return null;

        phrase = phrase.toLowerCase();
        TopicData tmp = mTopicFoldersByPhrase.get(phrase);
        if (tmp != null)
            return tmp;

        for (TopicData topicData : getTopicFolders()) {
            if (topicData.phrase.equalsIgnoreCase(phrase))
                return topicData;
        }

        return null;
    }

    public List<TopicData> getTopicFolders() {
        return mTopicFolders;
    }

    /**
     * Returns null if building the query throws.
     */
    public TMGSQuery getTopicMonitor(TMGSFilter fs, List<TopicData> tdl) {
        try {
            TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
            queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
            queryBuilder.query.mAppId = mAppCallback.getAppId();
            queryBuilder.query.mSsoId = mAppCallback.getSsoid();
            queryBuilder.setThemeFolders(tdl);
            queryBuilder.query.mPersistFilters = true;
            queryBuilder.query.mFilter = fs;
            return queryBuilder.build();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Topic ids are compared ignoring case, and the set is loaded from prefs on first use.
     */
    public boolean hasPushSubscription(TopicData topic) {
        if(mAppCallback != null && mAppCallback.useTopicPushSubscriptions() && topic != null && topic.topicId != null) {
            if(mSubscribedTopicsIds == null) {
                loadSubscribedTopicIds();
            }

            for(String sub:mSubscribedTopicsIds)
            {
                if(sub.equalsIgnoreCase(topic.topicId))
                    return true;
            }
        }

        return false;
    }

    public boolean isValidSearchTerm(String phrase) {
        // Both length bounds are inclusive.
        return phrase != null && phrase.length() >= mAppCallback.getMinSearchPhraseLength() && phrase.length() <= mAppCallback.getMaxSearchPhraseLength();
    }

    /**
     * The first call, when onlyFromServer is false, builds the default bookmarks query from the
     * cache so a result is there before the server replies. The server load runs on every call.
     */
    public void loadBookmarksOnStart(boolean onlyFromServer) {

        if (mLastBookmarksQuery == null && !onlyFromServer) {
            TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
            queryBuilder.query.mType = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;
            queryBuilder.query.mAppId = mAppCallback.getAppId();
            queryBuilder.query.mSsoId = mAppCallback.getSsoid();
            queryBuilder.query.mFilter = mAppCallback.getDefaultBookmarksFilter();
            queryBuilder.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
            mLastBookmarksQuery = queryBuilder
                    .build();
            mLastBookmarksQuery.loadFromCache(CACHE_BOOKMARKS_ORGANIZE);
        }

        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder.query.mFilter = mAppCallback.getDefaultBookmarksFilter();
        queryBuilder.setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        queryBuilder.build().loadFromServerAndCache(CACHE_BOOKMARKS_ORGANIZE);

    }

    /**
     * The cached TM get result and the cached suggestions are read only once, before any TM get
     * query exists. After that the topic list and the TM get are always reloaded from the server,
     * followed by new-hit counts, suggestions and push subscriptions. mTopicFolders may still be
     * null here on the first load.
     */
    public void loadTopicMonitorOnStart(boolean onlyFromServer) {
        if (mLastTmGetQuery == null && !onlyFromServer) {
            TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
            queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
            queryBuilder.query.mAppId = mAppCallback.getAppId();
            queryBuilder.query.mSsoId = mAppCallback.getSsoid();
            queryBuilder.setThemeFolders(mTopicFolders);
            mLastTmGetQuery = queryBuilder.build();
            mLastTmGetQuery.loadFromCache(CACHE_TM_GET);

            if(mAppCallback!= null && mAppCallback.useTopicSuggestions()) {
                TMGSQuery.Builder builder = new TMGSQuery.Builder();
                builder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_SUGGESTIONS;
                builder.query.mAppId = mAppCallback.getAppId();
                builder.query.mSsoId = mAppCallback.getSsoid();
                builder.build().loadFromCache(CACHE_SUGGESTIONS);
            }
        }
        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_LIST;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder.build().loadFromServerAndCache(CACHE_TM_LIST);

        TMGSQuery.Builder queryBuilder2 = new TMGSQuery.Builder();
        queryBuilder2.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_GET;
        queryBuilder2.query.mAppId = mAppCallback.getAppId();
        queryBuilder2.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder2.setThemeFolders(mTopicFolders);
        queryBuilder2.build().loadFromServerAndCache(CACHE_TM_GET);

        refreshTopicMonitorNewHitsIndicator();

        refreshTopicMonitorSuggestions();
        refreshPushSubscriptions();
    }

    /**
     * Per-topic unread counts are refreshed even when the folder list did not change, because the
     * hits behind them may have changed.
     */
    protected void onFoldersUpdated(TMGSQuery query, boolean hasChanged) {
        if (hasChanged)
            EventPoster.post(EV_TOPIC_FOLDERS_UPDATED, query);

        // update new hits indicator
        if (getAppCallback() != null) {
            refreshTopicMonitorNewHitsIndicatorForTopics(getAppCallback().getDefaultFilter());
        }
    }

    /**
     * Replaces the local subscription set with the server's list. When the reply lacks "data", the
     * exception is swallowed and the local set stays as it was.
     */
    public void refreshPushSubscriptions() {
        if(mAppCallback != null && mAppCallback.useTopicPushSubscriptions()) {
            // Check local cache first
            if (mSubscribedTopicsIds == null) {
                loadSubscribedTopicIds();
            }

            Runnable drop = new Runnable() {
                @Override
                public void run() {
                    String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
                    if (baseUrl == null) {
                        return;
                    }

                    Uri.Builder builder = Uri.parse(baseUrl + "/push_subscriptions/list").buildUpon();
                    builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                    builder.appendQueryParameter("appId", mAppCallback.getAppId());
                    String udid = mAppCallback.getUDID();
                    if (udid == null) {
                        return;
                    }
                    builder.appendQueryParameter("udid", udid);
                    P4pHttp.Response response = App.get().getP4pHttp().getRequest(builder.build().toString()).execute();
                    if (response.isSuccessful()) {
                        try {
                            List<String> newSubscribedTopicIds = new ArrayList<>();
                            String string = response.getBody();
                            JSONObject json = new JSONObject(string);
                            if (json.optString("status").equalsIgnoreCase("OK")) {
                                JSONObject data = json.optJSONObject("data");
                                JSONArray folders = data.optJSONArray("folders");
                                if (folders != null) {
                                    for (int i = 0; i < folders.length(); i++) {
                                        String folderId = folders.optString(i);
                                        if (folderId != null && folderId.length() > 0) {
                                            newSubscribedTopicIds.add(folderId);
                                        }
                                    }
                                }

                                // The server list replaces the local set rather than merging into
                                // it, so ids the server does not report are dropped.
                                mSubscribedTopicsIds.clear();
                                mSubscribedTopicsIds.addAll(newSubscribedTopicIds);

                                updateSubscribedTopicIds();
                                EventPoster.post(EV_TOPIC_PUSH_STATE_CHANGED, null);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            };
            getPushExecutor().execute(drop);
        }
    }

    public void refreshTopicMonitorNewHitsIndicator() {
        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_NEW_HITS_COUNT;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        queryBuilder.build().execute();
    }

    /**
     * Stored per-topic counts are loaded first, so getTmNewHitsCount(TopicData) has values before
     * the SEARCH_COUNT result arrives.
     */
    public void refreshTopicMonitorNewHitsIndicatorForTopics(TMGSFilter fs) {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator()) {
            return;
        }

        if (mTmNewHitscountByGsId == null) {
            loadNewHitsByGsId();
        }

        TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.query.mType = TMGSQuery.QueryType.SEARCH_COUNT;
        builder.query.mAppId = mAppCallback.getAppId();
        builder.query.mSsoId = mAppCallback.getSsoid();
        builder.query.mFilter = fs;
        builder.build().execute();
    }

    public void refreshTopicMonitorSuggestions() {
        if(mAppCallback!= null && mAppCallback.useTopicSuggestions())
        {
            TMGSQuery.Builder builder = new TMGSQuery.Builder();
            builder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_SUGGESTIONS;
            builder.query.mAppId = mAppCallback.getAppId();
            builder.query.mSsoId = mAppCallback.getSsoid();
            builder.query.mHttpMethod = "GET";
            builder.build().loadFromServerAndCache(CACHE_SUGGESTIONS);
        }
    }

    public boolean removeBookmark(TmgsBookmark bm) {
        return removeBookmark(bm, false);
    }

    /**
     * These fields debounce bookmark syncing after removals. The Handler and the Runnable are
     * created once and reused.
     */
    private Handler bookmarksSaveAndSyncHandler = null;
    private Runnable bookmarksSaveAndSyncRunnable = null;
    private boolean bookmarsSaveAndSyncTaskRunning = false;

    public boolean removeBookmarksForItems(Collection<ListItem> items) {
        return removeBookmarksForItems(items, true);
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    /**
     * Local counts are cleared only while the unread indicator is on. A fresh server total is
     * requested in every case.
     */
    public void resetTmNewHitsCount() {
        if (mAppCallback != null && mAppCallback.useTopicUnreadIndicator()) {
            mTmNewHitscount = 0;
            if (mTmNewHitscountByGsId != null) {
                mTmNewHitscountByGsId.clear();
            }
        }

        refreshTopicMonitorNewHitsIndicator();
    }

    /**
     * An invalid phrase or a null filter throws before anything is built. If building fails, this
     * returns null and the previous last search query stays in place.
     */
    public TMGSQuery search(String phrase, TMGSFilter fs) {
        if (!isValidSearchTerm(phrase) || fs == null)
            throw new IllegalArgumentException();

        try {
            TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
            queryBuilder.query.mAppId = mAppCallback.getAppId();
            queryBuilder.query.mSsoId = mAppCallback.getSsoid();
            queryBuilder.query.mPhrase = phrase;
            queryBuilder.query.mCanPerformSecondSearch = true;
            queryBuilder.query.mFilter = fs;
            mLastSearchQuery = queryBuilder.build();
            return mLastSearchQuery;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public void searchInfoPopupShown() {
        App.get().getAppPreferences().edit().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
    }

    public void setTopicForPhrase(String phrase) {
        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_ADD;
        queryBuilder.query.mPhrase = phrase;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = queryBuilder.build();
        query.execute();
    }

    public boolean shouldShowSearchInfoPopup() {
        if (!mAppCallback.isThemenMonitorActive())
            return false;

        return !App.get().getAppPreferences().getBoolean(PREF_SEARCH_INFO_WAS_SHOWN, false);
    }

    /**
     * Only successful queries that have a response change state. The method always returns true.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public boolean uiEvent(String event, Object data) {
        if(event.equals(EV_QUERY_RESULT_SET_UPDATED)) {
            TMGSQuery query = (TMGSQuery) data;
            if (query.isSuccess() && query.getReponse() != null) {
                switch (query.getType()) {
                    case SEARCH:
                        updateFolders(query);
                        break;
                    case TOPIC_MONITOR_GET:
                        // The TM get query is stored before the folder update, because add, delete
                        // and merge results later reuse its filter.
                        mLastTmGetQuery = query;
                        updateFolders(query);
                        break;
                    case TOPIC_MONITOR_LIST:
                        updateFolders(query);
                        break;
                    case TOPIC_MONITOR_ADD:
                    case TOPIC_MONITOR_DELETE:
                    case TOPIC_MONITOR_MERGE:
                        // After the folder set changes, the topic monitor is fetched again with
                        // the last filter and the current folders, so the hits match the new
                        // folder set.
                        updateFolders(query);
                        TMGSQuery lastQuery = mLastTmGetQuery;
                        TMGSFilter fs = lastQuery == null ? null : lastQuery.getFilter();
                        getTopicMonitor(fs, mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                        break;
                    case TOPIC_MONITOR_NEW_HITS_COUNT:
                        mTmNewHitscount = query.getReponse().numFound;
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
                        break;
                    case BOOKMARKS_ORGANIZE:
                        mLastBookmarksQuery = query;
                        EventPoster.post(EV_BOOKMARKS_LOADED, query);
                        break;
                    case TOPIC_MONITOR_SUGGESTIONS:
                        updateSuggestions(query);
                        break;
                    case SEARCH_COUNT:
                        // The response map replaces the local map entirely. When it is null,
                        // nothing is saved and the count falls back to the server total.
                        mTmNewHitscountByGsId = query.getReponse().folderCounts;
                        saveNewHitsByGsId();
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, getTmNewHitsCount());
                        break;
                    case SEARCH_COUNT_RESET:
                        // Listeners receive the reset TopicData here, not a number.
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, query.mTopicFolder);
                        break;
                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Does nothing when no folder has that id.
     */
    public void unsetTopicByGsId(String gsId) {
        TopicData folder = getTopicFolderByGsId(gsId);
        if (folder == null)
            return;

        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_DELETE;
        queryBuilder.query.mTopicFolder = folder;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = queryBuilder.build();
        query.execute();
    }

    /**
     * Does nothing when no folder matches the phrase.
     */
    public void unsetTopicForPhrase(String phrase) {
        TopicData folder = getTopicFolderByPhrase(phrase);
        if (folder == null) {
            return;
        }

        TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
        queryBuilder.query.mType = TMGSQuery.QueryType.TOPIC_MONITOR_DELETE;
        queryBuilder.query.mTopicFolder = folder;
        queryBuilder.query.mAppId = mAppCallback.getAppId();
        queryBuilder.query.mSsoId = mAppCallback.getSsoid();
        TMGSQuery query = queryBuilder.build();
        query.execute();
    }

    /**
     * A null list, or one equal to the current list, keeps the current state and is reported as
     * unchanged. The two lookup maps come from the same response as the list, so all three stay
     * consistent.
     */
    protected void updateFolders(TMGSQuery query) {
        List<TopicData> folders = query.getReponse().themeFolders;
        if (folders == null || folders.equals(mTopicFolders)) {
            onFoldersUpdated(query, false);
            return;
        }

        mTopicFolders = folders;
        mTopicFoldersByPhrase = query.getReponse().themeFoldersByName;
        mTopicFoldersByGsId = query.getReponse().themeFoldersById;

        onFoldersUpdated(query, true);
    }

    /**
     * EV_SUGGESTION_FOLDERS_UPDATED is posted only when the suggestion list actually changes.
     */
    protected void updateSuggestions(TMGSQuery query) {
        List<TopicData> folders = query.getReponse().themeFolders;
        if (folders == null || folders.equals(mSuggestionFolders)) {
            return;
        }

        mSuggestionFolders = folders;
        EventPoster.post(EV_SUGGESTION_FOLDERS_UPDATED, query);
    }

    /**
     * When normal is false, this saves and syncs immediately. When normal is true, the sync is
     * delayed by 2000 ms, and each call cancels the pending one before reposting it. Removals made
     * within 2 s of each other are therefore synced once, 2 s after the last one.
     */
    public boolean removeBookmark(TmgsBookmark bm, boolean normal) {
        boolean val = mAppCallback.getBookmarksIO().removeBookmark(bm);
        if (!normal)
            mAppCallback.getBookmarksIO().saveAndSync();
        else {
            // delay the sync so that several removals are saved together
            if (bookmarksSaveAndSyncHandler == null)
                bookmarksSaveAndSyncHandler = new Handler();

            if (bookmarksSaveAndSyncRunnable != null) {
                if (bookmarsSaveAndSyncTaskRunning) {
                    bookmarksSaveAndSyncHandler.removeCallbacks(bookmarksSaveAndSyncRunnable);
                    bookmarsSaveAndSyncTaskRunning = false;
                }
            } else {
                bookmarksSaveAndSyncRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mAppCallback.getBookmarksIO().saveAndSync();
                        bookmarsSaveAndSyncTaskRunning = false;
                    }
                };
            }

            bookmarsSaveAndSyncTaskRunning = true;
            bookmarksSaveAndSyncHandler.postDelayed(bookmarksSaveAndSyncRunnable, 2000);
        }
        return val;
    }

    /**
     * Only items that carry a bookmark are removed. Exceptions are swallowed and false is
     * returned. When save is true, the sync still runs even if nothing was removed.
     */
    public boolean removeBookmarksForItems(Collection<ListItem> items, boolean save) {
        boolean ret = false;
        try {
            ArrayList<TmgsBookmark> bm = new ArrayList<>(items.size());
            for (ListItem item : items) {
                if (item.bookmark != null) {
                    bm.add(item.bookmark);
                }
            }

            if (bm.size() > 0)
                ret = mAppCallback.getBookmarksIO().removeBookmarks(bm);
        } catch (Throwable ignored) {
        }

        if (save)
            mAppCallback.getBookmarksIO().saveAndSync();

        return ret;
    }

    /**
     * Counts are keyed by topicId. Returns 0 when the indicator is off, when the topic has no id,
     * or when no count is stored for it.
     */
    public int getTmNewHitsCount(TopicData topicData) {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator())
            return 0;

        if (mTmNewHitscountByGsId == null) {
            loadNewHitsByGsId();
        }

        if (topicData == null || topicData.topicId == null || topicData.topicId.length() == 0 || mTmNewHitscountByGsId == null) {
            return 0;
        }

        Integer count = mTmNewHitscountByGsId.get(topicData.topicId);
        if (count == null)
            return 0;

        return count;
    }

    /**
     * Does nothing unless counts are loaded and hold this topic. The entry is removed and
     * persisted first. The SEARCH_COUNT_RESET query then triggers EV_NEW_TM_HITS_COUNT with this
     * topic as its data.
     */
    public void resetTmNewHitsCount(TopicData topicData) {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator() || topicData == null || topicData.topicId == null || topicData.topicId.length() == 0 || mTmNewHitscountByGsId == null) {
            return;
        }

        if (!mTmNewHitscountByGsId.containsKey(topicData.topicId))
            return;

        mTmNewHitscountByGsId.remove(topicData.topicId);
        saveNewHitsByGsId();

        // trigger update event
        TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.query.mType = TMGSQuery.QueryType.SEARCH_COUNT_RESET;
        builder.query.mAppId = mAppCallback.getAppId();
        builder.query.mSsoId = mAppCallback.getSsoid();
        builder.query.mTopicFolder = topicData;
        builder.build().execute();
    }

    public boolean hasPushSubscription(String phrase) {
        if(mAppCallback != null && mAppCallback.useTopicPushSubscriptions() && phrase != null && phrase.length() != 0) {
            return hasPushSubscription(getTopicFolderByPhrase(phrase));
        }

        return false;
    }

    /**
     * Turns bursts of app, access, issue and SSO events into one reload. Each batch clears the
     * caches. Issue-directory and SSO events alone clear the caches but load nothing.
     */
    protected class StartupTrigger extends EventAccumulator {

        public StartupTrigger(long when, String... events) {
            super(when, events);
        }

        /**
         * Replays evAppInitDone when app init already has a result, so startup loading also runs
         * when this manager was created after init finished.
         */
        public void checkStartupTrigger() {
            if (App.get().getCurrentAppContext() != null)
                uiEvent("evAppInitDone", App.get().getCurrentAppContext());
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            processingStarted();
            // The issue-id strings are cleared before loading, so queries built next use the
            // current access state.
            destroyCache();

            boolean loadWithCache = false;
            boolean loadWithNoCache = false;

            for (AccumulatedEvent ae : events) {
                if (shouldLoadWithCache(ae)) {
                    loadWithCache = true;
                } else if (shouldLoadWithNoCache(ae)) {
                    loadWithNoCache = true;
                }
            }

            // If the batch qualifies for both, the cache-seeded load takes precedence, and it also
            // refreshes from the server.
            if (loadWithCache) {
                loadTopicMonitorOnStart(false);
            } else if (loadWithNoCache) {
                loadTopicMonitorOnStart(true);
            }
            processingDone();
        }

        protected boolean shouldLoadWithCache(AccumulatedEvent ae) {

            // Only the first init event loads with the cache. Once a TM get query exists, this no
            // longer applies.
            return ae.eventName.equals("evAppInitDone") && mLastTmGetQuery == null;
        }

        protected boolean shouldLoadWithNoCache(AccumulatedEvent ae) {
            return ae.eventName.equals("evDocAccessUpdated");
        }
    }
}
