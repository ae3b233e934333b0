/*
 * Adapts the app's bookmarks model to TMGS bookmarks: it reads model entries and converts them,
 * removes entries through a model builder that is then saved in the background, and answers
 * bookmark and cloud-sync events. The constructor registers for the three events that uiEvent
 * handles. A bookmarks update rebuilds a BOOKMARKS_ORGANIZE query from a fresh getBookmarks()
 * result, and the two sync events drive updateSyncStatus. getBookmarks also replaces the inherited
 * mBookmarkedArticlesById map each time it runs.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;

import app.bookmarks.BookmarkItem;
import app.bookmarks.BookmarksModelBuilder;
import app.attrs.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class BookmarkProvider extends BookmarkStore implements EventListener {

    protected TmgsBaseManager mAppCallback;

    /**
     * From construction on, this instance receives uiEvent calls for the bookmark update, sync
     * started and sync finished events.
     */
    BookmarkProvider(TmgsBaseManager appCallback) {

        mAppCallback = appCallback;

        EventPoster.register("evBookmarksUpdated", this);
        EventPoster.register("evCloudManagerSyncStarted", this);
        EventPoster.register("evCloudManagerSync", this);
    }


    @Override
    public TmgsBookmark addBookmark(TmgsContentItem item) {

        if (item == null)
            return null;

        TmgsBookmark b = new TmgsBookmark(item);
        // The new bookmark is stored in the app model by place id, document id and article id, and
        // the object built here is returned to the caller.
        App.get().getBookmarksManager().setAvBookmark(b.pdfPlaceId, b.getDocumentId(), b.articleId);

        return b;
    }


    @Override
    public List<TmgsBookmark> getBookmarks() {

        List<TmgsBookmark> list = new ArrayList<>();

        // get bookmarks from the bookmarks model
        List<BookmarkItem> bookmarks = App.get().getBookmarksManager().getBookmarksModel().getBookmarks();

        String uri;
        TmgsBookmark bookmark;
        // Maps file name to each type 6 bookmark; when two entries share a file name, the later
        // entry replaces the earlier one.
        HashMap<String, TmgsBookmark> mba = new HashMap<>();

        /* convert to TMGS bookmarks */

        for (BookmarkItem bi : bookmarks) {

            bookmark = null;

            // typeId 2 and 3 become TMGS types 1 and 2 with a file URI, 6 becomes type 3 built
            // from ids; other types are dropped.
            if (bi.getTypeId() == 2) {

                uri = Uri.fromFile(bi.getFile()).toString();
                bookmark = new TmgsBookmark(1, bi.getIssue(), bi.getPriority(), bi.getTimestamp(), uri);

            } else if (bi.getTypeId() == 3) {

                uri = Uri.fromFile(bi.getFile()).toString();
                bookmark = new TmgsBookmark(2, bi.getIssue(), bi.getPriority(), bi.getTimestamp(), uri);

            } else if (bi.getTypeId() == 6) {

                // The model's group id is passed in the place id position.
                bookmark = new TmgsBookmark(3, bi.getIssueId(), bi.getFileName(), bi.getGroupId() /*placeId*/, bi.getTimestamp());
                mba.put(bi.getFileName(), bookmark);
            }

            if (bookmark != null) {

                // tag keeps the source model item, which removeBookmark and removeBookmarks later
                // cast to CloudBookmark to find the entry again.
                bookmark.tag = bi;
                list.add(bookmark);
            }
        }

        // The inherited map is swapped wholesale, so it reflects only the latest read.
        mBookmarkedArticlesById = mba;

        return list;
    }


    @Override
    public boolean removeBookmark(TmgsBookmark b) {

        // Without a tag there is no model entry to remove, so nothing is saved.
        if (b == null || b.tag == null)
            return false;

        // remove from the bookmarks model and save
        BookmarksModelBuilder bmb = App.get().getBookmarksManager().getBookmarksModel().toBuilder();
        // Edits a builder copy of the model; the removal only takes effect through
        // saveInBackground.
        bmb.removeBookmark2((CloudBookmark)b.tag);
        bmb.saveInBackground(true);

        return true;
    }


    @Override
    public boolean removeBookmarks(List<TmgsBookmark> bookmarks) {

        // A null or empty list returns false without saving; otherwise the method returns true and
        // saves once, even if every entry was skipped.
        if (bookmarks == null || bookmarks.size() == 0)
            return false;

        BookmarksModelBuilder bmb = App.get().getBookmarksManager().getBookmarksModel().toBuilder();
        TmgsBookmark b;

        for (int i=0; i<bookmarks.size(); i++) {

            b = bookmarks.get(i);

            if (b == null || b.tag == null)
                continue;

            bmb.removeBookmark2((CloudBookmark)b.tag);
        }

        bmb.saveInBackground(true);

        return true;
    }


    @Override
    public void saveAndSync() {

        // Writes a newly created builder in the background; no bookmark content is changed here.
        BookmarksModelBuilder bmb = App.get().getBookmarksManager().newBookmarksModelBuilder();
        bmb.saveInBackground(true);
    }


    @Override
	public boolean uiEvent(String event, Object data) {

        // With no previous bookmarks query, a start-up load runs; otherwise a new organize query
        // is built from the current bookmarks and the previous filter, or an empty filter when
        // there was none.
        if (event.equals("evBookmarksUpdated")) {

            TmgsManager tm = TmgsManager.get();

            if (tm != null) {

                TMGSQuery q = tm.getLastBookmarksQuery();

                if (q == null) {

                    tm.loadBookmarksOnStart(false);
                } else {

                    new TMGSFilter();
                    TMGSFilter f, customFilter = new TMGSFilter();
                    DateUtils.formatDate(DateUtils.currentDate());

                    f = (q != null && q.getFilter() != null) ? q.getFilter() : customFilter;

                    TMGSQuery.Builder builder = new TMGSQuery.Builder();
                    builder.query.mType = TMGSQuery.QueryType.BOOKMARKS_ORGANIZE;
                    builder.query.mAppId = mAppCallback.getAppId();
                    builder.query.mSsoId = mAppCallback.getSsoid();
                    builder.setBookmarks(getBookmarks());
                    builder.query.mFilter = f;

                    TMGSQuery query = builder.build();

                    query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
                }
            }

        } else if (event.equals("evCloudManagerSyncStarted")) {

            updateSyncStatus(true);

        } else if (event.equals("evCloudManagerSync")) {

            updateSyncStatus(false);
        }

        // Every event, handled or not, returns true.
        return true;
    }
}
