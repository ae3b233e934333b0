/*
 * Bookmark policy backed by the cloud manager singleton: most bookmark and last-read calls are
 * forwarded to BookmarkCloudManager.get(). The bookmarks model is rebuilt whenever an
 * "evCloudBookmarksUpdated" event arrives. While the app session is active, an
 * AccumulatedSyncTrigger requests a cloud sync after document access, user issue or network
 * events. Subclasses change which bookmarks are shown by overriding createBookmarksModel.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.cloud.CloudKeyValue;
import app.bookmarks.BookmarkItem;
import app.bookmarks.BookmarksManager;
import app.bookmarks.BookmarksModel;
import app.bookmarks.BookmarksModelBuilder;

import java.util.ArrayList;
import java.util.List;

public class CloudBookmarksPolicy extends BookmarksManager implements EventListener {

    /**
     * Set when "evAppSessionActive" arrives with true; made inactive and cleared when it arrives
     * with false.
     */
    private AccumulatedSyncTrigger mSyncTrigger;

    /**
     * Registers for both events and initializes the cloud manager singleton, which every other
     * method reaches through BookmarkCloudManager.get().
     */
    public CloudBookmarksPolicy() {
        // Init vars...
        mSyncTrigger = null;

        // Listen for events...
        EventPoster.register("evCloudBookmarksUpdated", this);
        EventPoster.register("evAppSessionActive", this);

        // Initialize...
        BookmarkCloudManager.init();
    }

    /**
     * The default model keeps bookmarks whose issue the user issues model marks accessible; both
     * the update event and CloudModelBuilder call this method.
     */
    public BookmarksModel createBookmarksModel() {
        return new UserIssueBookmarksModel();
    }

    /**
     * Each CloudKeyValue is returned as T through an unchecked cast, so callers must request a
     * type that CloudKeyValue fits.
     */
    @Override
    public <T> List<T> getCustomKVBookmarks(String group) {
        List<CloudKeyValue> kvBookmarks = BookmarkCloudManager.get().getCustomKVBookmarks(group);
        List<T> out = new ArrayList<T>();
        for (CloudKeyValue kv : kvBookmarks) {
            out.add((T)kv);
        }

        return out;
    }

    @Override
    public int getLastReadPage(int issueId) {
        return BookmarkCloudManager.get().getLastReadRawPageIdx(issueId);
    }

    @Override
    public boolean hasAvBookmark(int issueId, int groupId, String articleId) {
        return BookmarkCloudManager.get().hasAvBookmark(issueId, groupId, articleId);
    }

    @Override
    public boolean hasCustomKVBookmark(String kvKey) {
        return BookmarkCloudManager.get().hasCustomKVBookmark(kvKey);
    }

    @Override
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new CloudModelBuilder();
    }

    /**
     * Opening the bookmarks screen triggers a sync.
     */
    @Override
    public void onEnterBookmarksScreen() {
        BookmarkCloudManager.get().synchronize();
    }

    @Override
    public void setAvBookmark(int issueId, int groupId, String articleId) {
        BookmarkCloudManager.get().setAvBookmark(issueId, groupId, articleId);
    }

    @Override
    public void setCustomKVBookmark(String key, String value) {
        BookmarkCloudManager.get().setCustomKVBookmark(key, value);
    }

    @Override
    public void setLastReadPage(int issueId, int rawPageNo) {
        BookmarkCloudManager.get().setLastReadPage(issueId, rawPageNo);
    }

    /**
     * Returns true for every event, whether handled or not.
     */
    @Override
    public boolean uiEvent(String evName, Object param) {
        if (evName.equals("evCloudBookmarksUpdated")) {
            setBookmarksModel(createBookmarksModel());
        } else if (evName.equals("evAppSessionActive")) {
            // The cast unboxes param, so a null param throws NullPointerException.
            if ((Boolean) param) {
                mSyncTrigger = new AccumulatedSyncTrigger();
            } else if (mSyncTrigger != null) {
                mSyncTrigger.setInactive();
                mSyncTrigger = null;
            }
        }

        return true;
    }

    @Override
    public void unsetAvBookmark(int issueId, int groupId, String articleId) {
        BookmarkCloudManager.get().unsetAvBookmark(issueId, groupId, articleId);
    }

    @Override
    public void unsetCustomKVBookmark(String key) {
        BookmarkCloudManager.get().unsetCustomKVBookmark(key);
    }

    // Cloud model builder...

    class CloudModelBuilder extends BookmarksModelBuilder {

        /**
         * Applies the removals first, then creates the model, then syncs, so the model reflects
         * the removals but not any changes the sync brings. Entries in removedBookmarks that are
         * not CloudBookmark are skipped.
         */
        @Override
        public BookmarksModel build() {
            // Removed bookmarks...
            for (int i = 0;i < removedBookmarks.size();i++) {
                BookmarkItem b = removedBookmarks.get(i);
                if (b instanceof CloudBookmark) {
                    BookmarkCloudManager.get().removeBookmark((CloudBookmark) b);
                }
            }

            // Build model...
            BookmarksModel model = CloudBookmarksPolicy.this.createBookmarksModel();

            // Synch it...
            BookmarkCloudManager.get().synchronize();

            // Ret value...
            return model;
        }

    }

    // Private classes...

    private class AccumulatedSyncTrigger extends EventAccumulator {

        AccumulatedSyncTrigger() {
            // Passes 5000 as the first EventAccumulator argument, along with the three event names
            // this trigger handles.
            super(5000L, "evDocAccessUpdated", "evUserIssuesUpdated", "evNetworkMonitorStatusUpdate");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            processingStarted();

            // A batch made of a single network status update while offline skips the sync;
            // processingDone is still called on that path.
            if (events.size() == 1 && events.get(0).eventName.equals("evNetworkMonitorStatusUpdate") && !App.get().getNetworkPolicy().isOnline()) {
                processingDone(); return;
            }

            BookmarkCloudManager.get().synchronize();
            processingDone();
        }
    }

}
