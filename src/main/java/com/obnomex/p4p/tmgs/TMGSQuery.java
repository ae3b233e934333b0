/*
 * Builds, sends and parses search, topic-monitor, folder-count and bookmark queries against an
 * HTTP API, and exposes the parsed results as display-ready list rows. Builder fills a query's
 * fields and turns them into a flat map of request parameters; execute, the load methods or
 * loadNextSubset then send that map as request headers on a shared executor. Parsed JSON arrives
 * either through processJson, which merges each new page onto the earlier result, or through a
 * DataSource that fills a Response. A static registry keyed by query type lets a newer query of
 * the same type make older pending ones skip their network call. Completion advances the page
 * index and posts EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;
import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DataSource;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.util.DateFormatter;
import app.types.ProductTypes;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.netzindianer.lr.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is one query: it acts as the JSON processor for its own HTTP requests and, as an
 * event listener, receives completion events for both request paths.
 */
public class TMGSQuery extends P4pHttp.JsonProcessor implements EventListener {
    private static final boolean DBG = false;
    /**
     * The trailing Z is quoted, so it is matched as a literal character rather than read as a zone
     * pattern letter.
     */
    private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * PARAM_ keys name outgoing request parameters; build and the load methods put them into
     * mReqPostParams.
     */
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";

    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_SSO_ID = "ssoId";
    /**
     * The K_ keys serve twice: as outgoing filter parameter names in build, and as the key names
     * read back from a response's "filters" object in parse.
     */
    public static final String K_GROUPS_IDS = "pdfPlacesIds";
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_DATE_START = "dateStart";
    public static final String K_DATE_END = "dateEnd";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_RANGE = "range";

    //+ theme folders

    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_PERSIST_FILTERS =  "persistFilters";

    //- theme folders

    //+ bmd workflow

    public static final String PARAM_BOOKMARKS = "bookmarks";

    //- bmd workflow

	public static boolean USES_SECTION_SEPARATOR = false;
    /**
     * Holds at most one query per QueryType, keyed by the enum ordinal; every access is
     * synchronized on the array itself because queries register from the caller thread and are
     * checked from executor threads.
     */
    private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<TMGSQuery>();

    /**
     * The ordinal of each constant is the registry key, and createResponse and build switch on
     * these constants to choose the parser and the extra parameters.
     */
    public static enum QueryType {
        SEARCH, TOPIC_MONITOR_GET, TOPIC_MONITOR_ADD, TOPIC_MONITOR_DELETE, TOPIC_MONITOR_LIST, TOPIC_MONITOR_NEW_HITS_COUNT, TOPIC_MONITOR_MERGE, BOOKMARKS_ORGANIZE, TOPIC_MONITOR_SUGGESTIONS, SEARCH_COUNT, SEARCH_COUNT_RESET
    }

    /* static class methods */

    private static TMGSQuery getLatestQueryByType(QueryType type) {
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(type.ordinal());
        }
    }

    /**
     * Returns true when no newer query of the same type has registered since this one did, so a
     * superseded query skips its request; TOPIC_MONITOR_ADD and TOPIC_MONITOR_DELETE are exempt,
     * so every add or delete is sent even if another one follows.
     */
    private static boolean isLatestQueryForItsType(TMGSQuery query) {
        // for topic monitor, we perform all requests
        if(query.getType() == QueryType.TOPIC_MONITOR_ADD || query.getType() == QueryType.TOPIC_MONITOR_DELETE) {
            return true;
        }
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(query.getType().ordinal()) == query;
        }
    }

    /**
     * Replaces any earlier entry for the same type, which is what makes that earlier query fail
     * isLatestQueryForItsType when its runnable gets to run.
     */
    private static void setLatestQueryByType(TMGSQuery query) {
        synchronized (mLatestQueryByType) {
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /* builder */

    public static class Builder {
        /**
         * Each builder owns one query from construction on, and build returns that same instance,
         * so the setters must all be called before build; a second build recreates the parameter
         * map from the current fields.
         */
        protected TMGSQuery query;
        protected SimpleDateFormat dateFormat = new DateFormatter("yyyy-MM-dd");

        public Builder() {
            query = new TMGSQuery();
        }

        /**
         * Rebuilds mReqPostParams from scratch: the common parameters first, then the filter
         * parameters when a filter is set, then the type-specific ones, some of which remove
         * common entries again.
         */
        public TMGSQuery build() {
            query.mReqPostParams = new HashMap<String, String>();
            query.mReqPostParams.put(TMGSQuery.PARAM_APP_ID, query.mAppId);
            if(query.mSsoId != null) {
                query.mReqPostParams.put(TMGSQuery.PARAM_SSO_ID, query.mSsoId);
            }

            query.mReqPostParams.put(TMGSQuery.PARAM_APP_ID, query.mAppId);
            // Issue ids, page size and ranges are read from the TmgsManager singleton at build
            // time, so they reflect the app state at that moment rather than at send time.
            query.mReqPostParams.put(TMGSQuery.PARAM_ACCESSIBLE_ISSUES_IDS, TmgsManager.get().getAccessibleIssuesIdsString());
            query.mReqPostParams.put(TMGSQuery.PARAM_DOWNLOADED_ISSUES_IDS, TmgsManager.get().getDownloadedIssuesIdsString());
            query.mReqPostParams.put(TMGSQuery.PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TmgsManager.get().getAppCallback().getResultsPagingItemsCount()));
            query.mReqPostParams.put(TMGSQuery.PARAM_RANGE, TmgsManager.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());

            if(query.mFilter != null) {
                // Filter option 2 sets onlyBought and option 3 sets onlyDownloaded; any other
                // option sends both as "false".
                query.mReqPostParams.put(TMGSQuery.K_ONLY_ACCESSIBLE, Boolean.toString(query.mFilter.option == 2));
                query.mReqPostParams.put(TMGSQuery.K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.option == 3));
                String tkType = null;
                // Only a ProductTypes.ordinal result of 1 or 2 adds a docType parameter ("pdf" or
                // "html"); for any other result the key is left out entirely.
                switch(ProductTypes.ordinal(query.mFilter.contentType)) {
                    case 1: {
                        tkType = "pdf";
                        break;
                    }
                    case 2: {
                        tkType = "html";
                        break;
                    }
                }
                if (tkType != null) {
                    query.mReqPostParams.put(K_CONTENT_TYPE, tkType);
                }
                Map<String, String> dct = query.mReqPostParams;
                TMGSFilter f = query.mFilter;
                StringBuilder sb = new StringBuilder();
                // Joins the keys of the enabled group entries with commas; a SparseArray iterates
                // its keys in ascending order, so the joined list comes out sorted.
                for(int i = 0; i < f.groupFilter.size(); i++) {
                    if(f.groupFilter.valueAt(i)) {
                        sb.append(f.groupFilter.keyAt(i));
                        sb.append(',');
                    }
                }
                // Trims the trailing comma, for example {4:true, 9:false, 12:true} gives "4,12";
                // with no enabled group the parameter is still sent, as an empty string.
                dct.put(K_GROUPS_IDS, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
                // Both dates use the yyyy-MM-dd pattern and are passed straight to format, so a
                // filter must carry both a start date and an end date.
                query.mReqPostParams.put(K_DATE_START, dateFormat.format(query.mFilter.startDate));
                query.mReqPostParams.put(K_DATE_END, dateFormat.format(query.mFilter.endDate));
            }

            // dynamic params

            switch (query.mType) {
                // A search sends its phrase, whether a second search is allowed and whether to
                // persist, all as strings.
                case SEARCH: {
                    query.mReqPostParams.put(TMGSQuery.PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
                    query.mReqPostParams.put(TMGSQuery.PARAM_PERSIST, Boolean.toString(query.mPersist));
                    query.mReqPostParams.put(TMGSQuery.PARAM_PHRASE, query.mPhrase);
                    break;
                }
                // The deactivated-folder list is sent only when setThemeFolders was given a list;
                // an empty string is sent when every folder in it is active.
                case TOPIC_MONITOR_GET: {
                    if (query.mDeactivatedThemeFolderIds != null) {
                        query.mReqPostParams.put(TMGSQuery.PARAM_DEACTIVATE_FOLDERS, query.mDeactivatedThemeFolderIds);
                    }
                    query.mReqPostParams.put(TMGSQuery.PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
                    break;
                }
                case TOPIC_MONITOR_ADD: {
                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;
                }
                case TOPIC_MONITOR_DELETE: {
                    // Reads mTopicFolder.topicId, so a delete query needs mTopicFolder set before
                    // build.
                    query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.topicId);
                    break;
                }
                case BOOKMARKS_ORGANIZE: {
                    // Serializes every stored bookmark as an object with id, documentId, articleId
                    // (empty string when absent) and createdAt. An exception ends the loop
                    // silently, and the objects added before it are still sent.
                    JSONArray ar = new JSONArray();
                    try {
                        if (query.mBookmarks != null) {
                            for (TmgsBookmark bm : query.mBookmarks.values()) {
                                JSONObject o = new JSONObject();
                                o.put("id", bm.hashValue);
                                o.put("documentId", bm.getDocumentId());
                                o.put("articleId", bm.articleId != null ? bm.articleId : "");
                                o.put("createdAt", bm.timestampSeconds);
                                ar.put(o);
                            }
                        }
                    } catch (Throwable e) {
                    }
                    query.mReqPostParams.put(PARAM_BOOKMARKS, ar.toString());
                    break;
                }
                // Removes the issue-id parameters that the common section added unconditionally
                // above.
                case SEARCH_COUNT:
                    // no issue ids are sent for this query type
                    query.mReqPostParams.remove(TMGSQuery.PARAM_ACCESSIBLE_ISSUES_IDS);
                    query.mReqPostParams.remove(TMGSQuery.PARAM_DOWNLOADED_ISSUES_IDS);
                    break;
                case SEARCH_COUNT_RESET: {
                    // The device id and the folder id are each added only when present; the issue
                    // ids are removed as for SEARCH_COUNT.
                    String fftStr = TmgsManager.get().getAppCallback().getUDID();
                    if (fftStr != null) {
                        query.mReqPostParams.put("udid", fftStr);
                    }
                    if (query.mTopicFolder != null) {
                        query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.topicId);
                    }
                    // no issue ids are sent for this query type
                    query.mReqPostParams.remove(TMGSQuery.PARAM_ACCESSIBLE_ISSUES_IDS);
                    query.mReqPostParams.remove(TMGSQuery.PARAM_DOWNLOADED_ISSUES_IDS);
                    break;
                }
            }

            return query;
        }

        public Builder setAppId(String id) {
            query.mAppId = id;
            return this;
        }

        /**
         * Adds to any bookmarks from earlier calls rather than replacing them; the map key is the
         * decimal string of hashValue, so bookmarks sharing a hashValue collapse to the last one
         * given.
         */
        public Builder setBookmarks(List<TmgsBookmark> bookmarks) {
            if (query.mBookmarks == null) {
                query.mBookmarks = new HashMap<String, TmgsBookmark>();
            }
            for (TmgsBookmark bm : bookmarks) {
                // parse later looks bookmarks up by a content item's bookmarkId in this map, so
                // the response must echo these same string keys.
                query.mBookmarks.put(Integer.toString(bm.hashValue), bm);
            }
            return this;
        }

        public Builder setFilter(TMGSFilter filter) {
            query.mFilter = filter;
            return this;
        }

        public Builder setPersist(boolean persist) {
            query.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persistFilters) {
            query.mPersistFilters = persistFilters;
            return this;
        }

        public Builder setPhrase(String s) {
            query.mPhrase = s;
            return this;
        }

        public Builder setCanPerformSecondSearch(boolean canPerformSecondSearch) {
            query.mCanPerformSecondSearch = canPerformSecondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId) {
            query.mSsoId = ssoId;
            return this;
        }

        /**
         * Stores the folder list and precomputes the comma-joined ids of the inactive folders, for
         * example folders 3 (inactive), 5 (active) and 8 (inactive) give "3,8"; a null list clears
         * the value so build omits the parameter.
         */
        public Builder setThemeFolders(List<TopicData> themeFolders) {
            query.mThemeFolders = themeFolders;
            if (themeFolders == null) {
                query.mDeactivatedThemeFolderIds = null;
            } else {
                StringBuilder sb = new StringBuilder();
                for (TopicData fo : themeFolders) {
                    if (!fo.active) {
                        sb.append(fo.topicId);
                        sb.append(',');
                    }
                }
                // Removes the trailing comma only when at least one id was appended, leaving an
                // empty string otherwise.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                query.mDeactivatedThemeFolderIds = sb.toString();
            }
            return this;
        }

        public Builder setType(QueryType t) {
            query.mType = t;
            return this;
        }
    }

    /**
     * Parsed result of one page, or of several merged pages; items is the display list derived
     * from matchedItems by buildItems, with header, notice and load-more rows inserted.
     */
    public class Response extends DataSource.DataObject {
        protected List<ListItem> items;
        protected List<ListItem> matchedItems;
        protected Map<String, ListItem> highlightsById;
        protected List<TopicData> themeFolders;
        protected Map<String, TopicData> themeFoldersByName;
        protected Map<String, TopicData> themeFoldersById;
        protected List<TmgsContentItem> documents;
        /**
         * Stays -1 until a numFound value is read, which lets callers tell a missing count from
         * zero.
         */
        protected int numFound = -1;
        /**
         * Only FolderCountResponse fills this map.
         */
        protected Map<String, Integer> folderCounts;
        protected boolean secondSearch;
        /**
         * Derived from the number of documents matched on the page; it controls whether buildItems
         * appends the load-more row.
         */
        protected boolean hasMore;
        /**
         * True while the response holds only its first page; merge() clears it.
         */
        protected boolean firstSubset;
        protected TMGSFilter filter;

        /**
         * Starts with empty collections and firstSubset true, so an unparsed response yields an
         * empty items list rather than nulls.
         */
        public Response() {
            items = new ArrayList<ListItem>();
            matchedItems = new ArrayList<ListItem>();
            highlightsById = new HashMap<String, ListItem>();
            themeFolders = new ArrayList<TopicData>();
            themeFoldersByName = new HashMap<String, TopicData>();
            themeFoldersById = new HashMap<String, TopicData>();
            documents = new ArrayList<TmgsContentItem>();
            folderCounts = new HashMap<String, Integer>();
            secondSearch = false;
            hasMore = false;
            firstSubset = true;
        }

        /**
         * Parses the UTF-8 JSON response read from the given stream.
         */
        @Override
        public void readData(long updateTime, InputStream in) throws IOException, ParseException {
            // Decodes the stream as UTF-8, hands the reader to parse, and closes the reader only
            // if parsing returns normally.
            final InputStreamReader inR = new InputStreamReader(in, "utf-8");
            final JsonReader reader = new JsonReader(inR);
            parse(reader);
            reader.close();
        }

        /**
         * Rebuilds items from matchedItems. A second-search notice row comes first when
         * secondSearch is set, a load-more row comes last when hasMore is set, and a header row is
         * inserted wherever consecutive matched items differ in grouping key.
         */
        protected void buildItems() {
            items.clear();
            if (secondSearch) {
                items.add(new ListItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }
            if (USES_SECTION_SEPARATOR) {
                String secTitle = "";
                for (int i = 0; i < matchedItems.size(); i++) {
                    ListItem it = matchedItems.get(i);
                    // In this mode the grouping key is the display title; starting from "" means
                    // the first item gets a header unless its title is empty.
                    if (!secTitle.equals(it.getDisplayTitle())) {
                        items.add(new ListItem(it.date, it.getDisplayTitle()));
                        secTitle = it.getDisplayTitle();
                    }
                    items.add(it);
                }
            } else {
                // The epoch sentinel makes the first item open a date header unless its date
                // equals the epoch; dates A, A, B give header A, item, item, header B, item.
                Date secTitle = new Date(0);
                for (int i = 0; i < matchedItems.size(); i++) {
                    ListItem it = matchedItems.get(i);
                    if (!secTitle.equals(it.date)) {
                        items.add(new ListItem(it.date));
                        secTitle = it.date;
                    }
                    items.add(it);
                }
            }
            // Header rows compare only neighbours, so matchedItems must already be ordered by the
            // grouping key for each group to get a single header.
            if (hasMore) {
                items.add(new ListItem(R.layout.p4p_tmgs_item_load_more));
            }
        }

        public List<ListItem> getItems() {
            return items;
        }

        /**
         * The items of other come first, followed by this response's items. Only the matched items
         * and this response's theme folders carry over; documents, highlights, numFound and filter
         * keep their constructor defaults in the result.
         */
        public Response merge(Response other) {
            Response ret = new Response();
            ret.matchedItems.addAll(other.matchedItems);
            ret.matchedItems.addAll(matchedItems);
            ret.themeFolders = themeFolders;
            // With 20 items per page, merging 40 earlier items with a new full page of 20 keeps
            // hasMore true, while a new page of 7 makes it false.
            ret.hasMore = matchedItems.size() >= mMaxItemsPerPage && other.matchedItems.size() >= mMaxItemsPerPage;
            ret.firstSubset = false;
            ret.buildItems();
            return ret;
        }

        /**
         * Reads one top-level JSON object. Top-level keys are compared ignoring case, nested keys
         * exactly, and unknown keys are skipped. Documents and highlights are collected separately
         * and joined by item id only after the whole object has been read.
         */
        public void parse(JsonReader r) throws IOException, ParseException {
            // Anything other than an object at the top fails immediately, before any token is
            // consumed.
            if (r.peek() != JsonToken.BEGIN_OBJECT) {
                throw new IllegalArgumentException();
            }
            String k;
            r.beginObject();
            while (r.hasNext()) {
                k = r.nextName();
                // Folders go into the same lists and maps that readThemeFolders fills for the
                // folder-list subclasses.
                if (k.equalsIgnoreCase("folders")) {
                    readThemeFolders(r);
                } else if (k.equalsIgnoreCase("response")) {
                    r.beginObject();
                    while (r.hasNext()) {
                        k = r.nextName();
                        // Each array element is consumed by the TmgsContentItem constructor, which
                        // shares one date parser built for GS_RESULT_DATE_FORMAT in the default
                        // locale.
                        if (k.equals("docs")) {
                            r.beginArray();
                            TmgsContentItem it;
                            DateFormatter sdf = new DateFormatter(GS_RESULT_DATE_FORMAT, Locale.getDefault());
                            while (r.hasNext()) {
                                it = new TmgsContentItem(r, sdf);
                                documents.add(it);
                            }
                            r.endArray();
                        } else if (k.equals("numFound")) {
                            numFound = r.nextInt();
                        } else if (k.equals("start")) {
                            // The start offset is read only to advance the reader; paging relies
                            // on mNextResultsPageIdx instead.
                            r.nextInt();
                        } else {
                            r.skipValue();
                        }
                    }
                    r.endObject();
                } else if (k.equalsIgnoreCase("responseHeader")) {
                    r.skipValue();
                } else if (k.equalsIgnoreCase("filters")) {
                    // Rebuilds the filter the server applied. Bookmark queries start from the
                    // app's default bookmarks filter, so keys missing from the response keep those
                    // defaults.
                    r.beginObject();
                    TMGSFilter.Builder tfb;
                    // TMGSQuery.this reaches the enclosing query, whose type decides the starting
                    // filter.
                    if (TMGSQuery.this.getType() == QueryType.BOOKMARKS_ORGANIZE) {
                        tfb = new TMGSFilter.Builder(TmgsManager.get().getAppCallback().getDefaultBookmarksFilter());
                    } else {
                        tfb = new TMGSFilter.Builder();
                    }
                    while (r.hasNext()) {
                        k = r.nextName();
                        if (k.equals(TMGSQuery.K_ONLY_ACCESSIBLE)) {
                            tfb.onlyAccessible = r.nextBoolean();
                        } else if (k.equals(TMGSQuery.K_ONLY_DOWNLOADED)) {
                            tfb.onlyDownloaded = r.nextBoolean();
                        } else if (k.equals(TMGSQuery.K_CONTENT_TYPE)) {
                            // "pdf" maps to 2 and "html" to 3, and any other string falls back to
                            // 1.
                            String kk = r.nextString();
                            if (kk.equals("pdf")) {
                                tfb.filter.contentType = 2;
                            } else if (kk.equals("html")) {
                                tfb.filter.contentType = 3;
                            } else {
                                tfb.filter.contentType = 1;
                            }
                        } else if (k.equals(TMGSQuery.K_DATE_START)) {
                            // Dates use the same yyyy-MM-dd pattern that build sends; a malformed
                            // date throws ParseException out of parse.
                            tfb.setStartDate(mSdf.parse(r.nextString()));
                        } else if (k.equals(TMGSQuery.K_DATE_END)) {
                            tfb.setEndDate(mSdf.parse(r.nextString()));
                        } else if (k.equals(TMGSQuery.K_GROUPS_IDS)) {
                            // Empty pieces from doubled or trailing commas are skipped; a
                            // non-numeric piece stops the loop silently, and the ids parsed before
                            // it are kept.
                            try {
                                String[] ks = r.nextString().split(",");
                                for (int i = 0; i < ks.length; i++) {
                                    if (ks[i].length() > 0) {
                                        tfb.filter.groupFilter.put(Integer.parseInt(ks[i]), true);
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        } else {
                            r.skipValue();
                        }
                    }
                    r.endObject();
                    filter = tfb.build();
                } else if (k.equalsIgnoreCase("highlighting")) {
                    // Each entry is keyed by item id and becomes one ListItem, taking the first
                    // string of each highlight array or "" when it is absent.
                    r.beginObject();
                    while (r.hasNext()) {
                        String itemKey = r.nextName();
                        r.beginObject();
                        String title = "";
                        String subtitle = "";
                        String body = "";
                        List<String> tags = null;
                        while (r.hasNext()) {
                            k = r.nextName();
                            if (k.equals("title_highlight")) {
                                title = readStringArray(r);
                            } else if (k.equals("subtitle_highlight")) {
                                subtitle = readStringArray(r);
                            } else if (k.equals("body_highlight")) {
                                body = readStringArray(r);
                            } else if (k.equals("image_src")) {
                                // Collects only entries nextString accepts and skips the rest;
                                // tags stays null when no entry qualifies, so setTags is called
                                // only with a non-empty list.
                                tags = null;
                                String s;
                                r.beginArray();
                                while (r.peek() != JsonToken.END_ARRAY) {
                                    try {
                                        s = r.nextString();
                                        if (tags == null) {
                                            tags = new ArrayList<String>();
                                        }
                                        tags.add(s);
                                    } catch (Throwable e) {
                                        // skip entries that are not strings
                                        r.skipValue();
                                    }
                                }
                                r.endArray();
                            } else {
                                r.skipValue();
                            }
                        }
                        r.endObject();
                        // Highlights are stored by key and become visible only if a document with
                        // the same item id appears in "docs".
                        ListItem it = new ListItem(itemKey, title, subtitle, body);
                        if (tags != null) {
                            it.setTags(tags);
                        }
                        highlightsById.put(itemKey, it);
                    }
                    r.endObject();
                } else if (k.equalsIgnoreCase("secondSearch")) {
                    secondSearch = r.nextBoolean();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
            // Bookmark queries keep a document only when it has a highlight entry and its
            // bookmarkId names a bookmark stored by setBookmarks; every other document is removed
            // from documents.
            if (mType == QueryType.BOOKMARKS_ORGANIZE) {
                Iterator<TmgsContentItem> i = documents.iterator();
                TmgsContentItem it;
                while (i.hasNext()) {
                    it = i.next();
                    ListItem li = highlightsById.get(it.itemId);
                    if (li == null) {
                        i.remove();
                    } else {
                        String _bid = it.bookmarkId;
                        // The map is keyed by Integer.toString(hashValue), matching what build
                        // sent as each bookmark's id.
                        TmgsBookmark  dmb = mBookmarks.get(_bid);
                        if (dmb == null) {
                            i.remove();
                        } else {
                            // Only for kind 3 is the matched content item attached to the
                            // bookmark, which then selects the article path below.
                            if(dmb.kind == 3) {
                                dmb.item = it;
                            }
                            li.bookmark = dmb;
                            // Without an attached item the row takes the issue date and a
                            // page-number subtitle; otherwise the row is filled from the article.
                            if (dmb.item == null) {
                                li.date = dmb.issue.getDate();
                                li.subtitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, li.bookmark.page);
                            } else {
                                li.setArticle(dmb.item);
                            }
                            li.idSeed = dmb.getDocumentId();
                            // Packs a fresh id when it still holds Long.MIN_VALUE: timestamp, then
                            // 26 bits of document id, then 12 bits of page. Timestamp 5, document
                            // id 7 and page 3 give (5 << 38) | (7 << 12) | 3, after which the top
                            // byte is overwritten per kind.
                            if (li.id == Long.MIN_VALUE) {
                                li.id = dmb.timestampSeconds;
                                li.id = li.id << 26;
                                li.id = li.id | (li.idSeed & 0x3ffffff);// document id takes 26 bits
                                li.id = li.id << 12;
                                li.id = li.id | (dmb.page & 0xfff);
                                switch(ProductTypes.ordinal(li.bookmark.kind)) {
                                    case 0: {
                                        // The mask keeps the low 56 bits and ORs in a fixed top
                                        // byte, so the timestamp's highest bits are replaced by
                                        // the kind marker.
                                        li.id = (li.id & 0x00ffffffffffffffl) | 0xc700000000000000l;
                                        li.type = ListItem.ItemType.PAGE_BOOKMARK;
                                        break;
                                    }
                                    case 1: {
                                        li.id = (li.id & 0x00ffffffffffffffl) | 0xc800000000000000l;
                                        li.type = ListItem.ItemType.PAGE_CUT_BOOKMARK;
                                        break;
                                    }
                                    case 2: {
                                        li.id = (li.id & 0x00ffffffffffffffl) | 0xa700000000000000l;
                                        li.type = ListItem.ItemType.ARTICLE_BOOKMARK;
                                        break;
                                    }
                                }
                            } else {
                                // An id that is already set keeps its bits and gains the timestamp
                                // bits by OR, without the shifts used above.
                                li.id = dmb.timestampSeconds | li.id;
                                switch(ProductTypes.ordinal(li.bookmark.kind)) {
                                    case 0: {
                                        li.type = ListItem.ItemType.PAGE_BOOKMARK;
                                        break;
                                    }
                                    case 1: {
                                        li.type = ListItem.ItemType.PAGE_CUT_BOOKMARK;
                                        break;
                                    }
                                    case 2: {
                                        li.type = ListItem.ItemType.ARTICLE_BOOKMARK;
                                        break;
                                    }
                                }
                            }
                            matchedItems.add(li);
                        }
                    }
                }
                // Counts the documents left after filtering, so with 20 per page, one unmatched
                // document out of 20 leaves 19 and hasMore false.
                hasMore = documents.size() == mMaxItemsPerPage;
            } else {
                // Plain queries keep a document only when a highlight with its item id exists, and
                // fill that highlight row from the document.
                Iterator<TmgsContentItem> i = documents.iterator();
                TmgsContentItem it;
                ListItem li;
                while (i.hasNext()) {
                    it = i.next();
                    li = highlightsById.get(it.itemId);
                    if (li == null) {
                        i.remove();
                    } else {
                        li.setArticle(it);
                        matchedItems.add(li);
                    }
                }
                hasMore = documents.size() == mMaxItemsPerPage;
            }
            buildItems();
        }

        /**
         * Returns the first element of a JSON array as a string, or "" for an empty array, leaving
         * the reader just past the array.
         */
        protected String readStringArray(JsonReader r) throws IOException {
            r.beginArray();
            String v = "";
            if (r.peek() != JsonToken.END_ARRAY) {
                try {
                    v = r.nextString();
                } catch (Throwable e) {
                }
            }
            r.endArray();
            return v;
        }

        /**
         * Reads an array of folder objects; an element the TopicData constructor rejects is
         * skipped, so one bad folder does not abort the list.
         */
        protected void readThemeFolders(JsonReader r) throws IOException {
            r.beginArray();
            while (r.hasNext()) {
                try {
                    TopicData fo = new TopicData(r);
                    themeFolders.add(fo);
                    // Later folders with the same lowercased phrase or the same id replace earlier
                    // ones in the maps, while the list keeps all of them.
                    themeFoldersByName.put(fo.cleanPhrase.toLowerCase(), fo);
                    themeFoldersById.put(fo.topicId, fo);
                } catch (Throwable e) {
                    r.skipValue();
                }
            }
            r.endArray();
        }
    }

    /* instance var */

    protected String mAppId;
    protected String mSsoId;
    protected QueryType mType;
    protected TMGSFilter mFilter;
    /**
     * Every request path except loadNextSubsetSync checks this for "GET"; any other value,
     * including null, sends a POST.
     */
    protected String mHttpMethod = "POST";
    protected SimpleDateFormat mSdf = new DateFormatter("yyyy-MM-dd");
    /**
     * Page size captured at construction; the hasMore checks compare document counts with it.
     */
    protected int mMaxItemsPerPage;
    /**
     * One-based page index sent as pageNum, advanced by one only after a successful load.
     */
    protected int mNextResultsPageIdx;
    protected long mTimestampMillis;
    protected String mPhrase;
    protected boolean mCanPerformSecondSearch;
    protected boolean mPersist;
    protected String mDeactivatedThemeFolderIds = null;
    protected Map<String, String> mReqPostParams;
    protected boolean mSuccess = false;
    protected boolean mPersistFilters;
    protected List<TopicData> mThemeFolders;
    protected TopicData mTopicFolder;
    /**
     * Non-null while a processor-based request is pending; execute, loadNextSubset and both load
     * methods return early while it is set, and finalizeQueryRequest() clears it.
     */
    protected volatile P4pHttp.Request mHttpReq;
    /**
     * Written from executor threads and read by callers, hence volatile; processJson replaces it
     * with a merged response rather than mutating it.
     */
    protected volatile Response mResp;
    protected HashMap<String, TmgsBookmark> mBookmarks; // only bmd workflow

    /**
     * Registers for both completion events at construction, so every query also sees events meant
     * for other queries; uiEvent and finalizeQueryRequest(src) sort them out.
     */
    protected TMGSQuery() {
        EventPoster.register("P4PHttp_asyncReqDone", this);
        EventPoster.register("evP4PDataSourceLoaded", this);
        mTimestampMillis = TmgsManager.get().getTimestampMillis();
        mCanPerformSecondSearch = false;
        mMaxItemsPerPage = TmgsManager.get().getAppCallback().getResultsPagingItemsCount();
        mNextResultsPageIdx = 1;
        mType = QueryType.SEARCH;
    }

    /**
     * Folder add, delete, list and suggestion results parse as a bare folder array, the new-hits
     * count as a single numFound, the search counts as per-folder counts, and every other type
     * through the full Response parser.
     */
    protected Response createResponse() {
        switch (mType) {
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_SUGGESTIONS: {
                return new FolderListResponse();
            }
            case TOPIC_MONITOR_NEW_HITS_COUNT: {
                return new CountResponse();
            }
            case SEARCH_COUNT:
            case SEARCH_COUNT_RESET: {
                return new FolderCountResponse();
            }
            default: {
                return new Response();
            }
        }
    }

    /**
     * Registers this query as the latest of its type, then on the executor builds and sends one
     * page request whose parsed body reaches processJson through setProcessor.
     */
    public void execute() {
        if (mHttpReq != null) {
            return;
        }
        // Registration happens on the calling thread before the runnable is queued, so a later
        // query of the same type can cancel this one even before it starts.
        setLatestQueryByType(this);
        final Runnable cmd = new Runnable() {
            @Override
            public void run() {
                String url = TmgsManager.get().getApiUrl(mType);
                // A null URL for this type, or a newer query of the same type, ends the runnable
                // without any request.
                if (url == null || !isLatestQueryForItsType(TMGSQuery.this)) {
                    return;
                }
                final P4pHttp.RequestBuilder rb;
                if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
                    P4pHttp http = App.get().getP4pHttp();
                    OkHttpClient client = http.createClient();
                    rb = http.getRequest(Uri.parse(url), client);
                } else {
                    P4pHttp http = App.get().getP4pHttp();
                    rb = http.postRequest(url, http.createClient());
                }
                // The page index is written into the shared map just before sending, so each
                // request carries the current page.
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                rb.addHeaders(mReqPostParams);
                // Makes this query's processJson the parser of the response body.
                rb.setProcessor(TMGSQuery.this);
                mHttpReq = rb.build();
                mHttpReq.execute();
                // Records success, advances the page, clears mHttpReq and posts the update event.
                finalizeQueryRequest();
            }
        };
        TmgsManager.get().getExecutor().execute(cmd);
    }

    /**
     * Handles DataSource completions; because every query receives these events, only a source
     * whose data is this query's current mResp is acted on.
     */
    protected void finalizeQueryRequest(DataSource<Response> src) {
        // A load from cache or from the server counts as success and advances the page; any other
        // status still posts the update event.
        if(src.getData() == mResp) {
            if (src.getStatus() == DataSource.LoadStatus.LOADED_CACHE || src.getStatus() == DataSource.LoadStatus.LOADED_SERVER) {
                mSuccess = true;
                mNextResultsPageIdx++;
            }
            EventPoster.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
        }
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public Response getReponse() {
        return mResp;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public QueryType getType() {
        return mType;
    }

    public boolean isPersistFilters() {
        return mPersistFilters;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Builds a request from the current parameters and asks a DataSource under the given key to
     * fill a new response from its cache on the executor. Completion comes back through the
     * evP4PDataSourceLoaded event.
     */
    public void loadFromCache(String key) {
        String url = TmgsManager.get().getApiUrl(mType);
        if (url == null || mHttpReq != null) {
            return;
        }
        // A response that is still loading is left alone, so repeated calls do not start a second
        // load into it.
        if (mResp == null || mResp.getStatus2() != DataSource.LoadStatus.LOADING) {
            mResp = createResponse();
            P4pHttp.RequestBuilder rb;
            if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
                P4pHttp http = App.get().getP4pHttp();
                OkHttpClient client = http.createClient();
                rb = http.getRequest(Uri.parse(url), client);
                rb.addHeaders(mReqPostParams);
            } else {
                P4pHttp http = App.get().getP4pHttp();
                rb = http.postRequest(url, http.createClient());
                rb.addHeaders(mReqPostParams);
            }
            // The source is built with the app's truncated date together with the key.
            DataSource<Response> src = new DataSource<Response>(key, rb, App.get().getTruncatedDate());
            src.loadFromCache(mResp, TmgsManager.get().getExecutor());
        }
    }

    /**
     * Like loadFromCache, but runs on the executor, honours the latest-query check, sends the
     * current page index and calls loadFromServer, then finalizes with the source directly.
     */
    public void loadFromServerAndCache(final String key) {
        if (mHttpReq != null) {
            return;
        }
        if (mResp == null || mResp.getStatus2() != DataSource.LoadStatus.LOADING) {
            setLatestQueryByType(this);
            final Runnable cmd = new Runnable() {
                @Override
                public void run() {
                    String url = TmgsManager.get().getApiUrl(mType);
                    if (url == null || !isLatestQueryForItsType(TMGSQuery.this)) {
                        return;
                    }
                    // A fresh response replaces mResp before loading, so its earlier pages are not
                    // merged into this result.
                    mResp = createResponse();
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    P4pHttp.RequestBuilder rb;
                    if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
                        P4pHttp http = App.get().getP4pHttp();
                        OkHttpClient client = http.createClient();
                        rb = http.getRequest(Uri.parse(url), client);
                        rb.addHeaders(mReqPostParams);
                    } else {
                        P4pHttp http = App.get().getP4pHttp();
                        rb = http.postRequest(url, http.createClient());
                        rb.addHeaders(mReqPostParams);
                    }
                    DataSource<Response> src = new DataSource<Response>(key, rb, App.get().getTruncatedDate());
                    src.loadFromServer(mResp, false);
                    // Finalizing here matches on mResp, which loadFromServer just filled, so
                    // success advances the page index.
                    finalizeQueryRequest(src);
                }
            };
            TmgsManager.get().getExecutor().execute(cmd);
        }
    }

    /**
     * Sends the next page with the same sequence as execute; mResp is kept, so processJson merges
     * the new page after the items already loaded.
     */
    public void loadNextSubset() {
        if (mHttpReq != null) {
            return;
        }
        setLatestQueryByType(this);
        final Runnable cmd = new Runnable() {
            @Override
            public void run() {
                String url = TmgsManager.get().getApiUrl(mType);
                if (url == null || !isLatestQueryForItsType(TMGSQuery.this)) {
                    return;
                }
                final P4pHttp.RequestBuilder rb;
                if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
                    P4pHttp http = App.get().getP4pHttp();
                    OkHttpClient client = http.createClient();
                    rb = http.getRequest(Uri.parse(url), client);
                } else {
                    P4pHttp http = App.get().getP4pHttp();
                    rb = http.postRequest(url, http.createClient());
                }
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                rb.addHeaders(mReqPostParams);
                rb.setProcessor(TMGSQuery.this);
                mHttpReq = rb.build();
                mHttpReq.execute();
                finalizeQueryRequest();
            }
        };
        TmgsManager.get().getExecutor().execute(cmd);
    }

    /**
     * Runs on the calling thread and always uses POST. It overrides the page size with nfpp and
     * puts nbzi into the PARAM_ACCESSIBLE_ISSUES_IDS entry before sending.
     */
    public void loadNextSubsetSync(int nfpp, int nbzi) {
        String url = TmgsManager.get().getApiUrl(mType);
        setLatestQueryByType(this);
        if (url == null || !isLatestQueryForItsType(TMGSQuery.this)) {
            return;
        }
        P4pHttp http = App.get().getP4pHttp();
        final P4pHttp.RequestBuilder rb = http.postRequest(url, http.createClient());
        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
        // These overrides stay in mReqPostParams, so later requests from this query reuse nfpp and
        // nbzi.
        mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(nfpp));
        mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(nbzi));
        rb.addHeaders(mReqPostParams);
        rb.setProcessor(TMGSQuery.this);
        mHttpReq = rb.build();
        mHttpReq.execute();
        finalizeQueryRequest();
    }

    /**
     * Parses into a fresh response of the right subclass. The first page becomes mResp; a later
     * page is merged with the new page as receiver, so earlier items stay first. Any failure is
     * swallowed and leaves mResp unchanged.
     */
    @Override
    public void processJson(JsonReader r) {
        Response re = createResponse();
        try {
            re.parse(r);
            if (mResp == null) {
                mResp = re;
            } else {
                // merge keeps the hasMore rule of both pages, so a short new page ends paging.
                mResp = re.merge(mResp);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Always returns true, whichever event arrives.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        // A pending request of this query is matched by identity; DataSource events are passed on
        // with a cast, and finalizeQueryRequest(src) then checks that the data belongs to this
        // query.
        if (data == mHttpReq) {
            finalizeQueryRequest();
        } else if (event.equals("evP4PDataSourceLoaded")) {
            finalizeQueryRequest((DataSource<Response>) data);
        }
        return true;
    }

    /**
     * Success is taken from the HTTP status of the last response, independent of whether
     * processJson could parse the body.
     */
    protected void finalizeQueryRequest() {
        if (mHttpReq.getLastResponse().isSuccessful()) {
            mSuccess = true;
            mNextResultsPageIdx++;
        }

        // Clearing the pending request is what lets the next execute or loadNextSubset call
        // proceed.
        mHttpReq = null;
        EventPoster.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
    }

    /**
     * Reads only numFound from a top-level object, leaving items empty.
     */
    class CountResponse extends Response {
        @Override
        public void parse(JsonReader r) throws IOException {
            r.beginObject();
            while (r.hasNext()) {
                String k = r.nextName();
                if (k.equals("numFound")) {
                    numFound = r.nextInt();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
        }
    }

    /**
     * Reads the "data" array of folderId/count objects into folderCounts.
     */
    class FolderCountResponse extends Response {
        @Override
        public void parse(JsonReader r) throws IOException {
            r.beginObject();
            while (r.hasNext()) {
                String k = r.nextName();
                if (k.equals("data")) {
                    readThemeFolders(r);
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
        }

        @Override
        public void readThemeFolders(JsonReader r) throws IOException {
            r.beginArray();
            while (r.hasNext()) {
                r.beginObject();
                String k, folderId = null;
                int count = -1;
                while (r.hasNext()) {
                    k = r.nextName();
                    if (k.equals("folderId")) {
                        folderId = r.nextString();
                    } else if (k.equals("count")) {
                        count = r.nextInt();
                    } else {
                        r.skipValue();
                    }
                }
                r.endObject();
                // Entries without a folderId, or with a count of zero, negative or missing (left
                // at -1), are not stored.
                if (folderId != null && count > 0) {
                    folderCounts.put(folderId, count);
                }
            }
            r.endArray();
        }
    }

    /**
     * The body is a bare JSON array of folders rather than an object, so parsing starts directly
     * with readThemeFolders.
     */
    class FolderListResponse extends Response {
        @Override
        public void parse(JsonReader r) throws IOException {
            readThemeFolders(r);
        }
    }

}
