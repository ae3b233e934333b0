/*
 * Stores reader bookmarks, last-read pages and custom markers in a cloud key-value store and in
 * cloud files, and reads them back as CloudBookmark objects. init creates the single shared
 * instance. In the main process it is a plain manager registered for cloud-manager events; in
 * other processes it is a RemoteBookmarkManager bound to CloudBookmarksService. Page bookmarks,
 * audio/video bookmarks and last-read pages are key-value entries whose keys come from the format
 * constants, while article bookmarks are cloud files carrying JSON metadata. Reads pass entries
 * and files through the static factory, keep only bookmarks that have a download task with a
 * group, and sort them with TimestampDescComparator. Most methods first check
 * CloudManager.isReady() and otherwise return an empty or default result.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.cloud.CloudFile;
import app.cloud.CloudKeyValue;
import app.cloud.CloudManager;
import app.cloud.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements EventListener so that uiEvent receives the cloud-manager events that init registers
 * in the main process.
 */
public class BookmarkCloudManager implements EventListener
{
    /**
     * Instance returned by get(). It is replaced on every init call and stays null until init
     * runs, or after init if binding the remote service threw.
     */
    private static BookmarkCloudManager mSingleton;
    /**
     * Static, so a factory passed to setFactory is used by every later read on any instance.
     */
    private static BookmarkFactory mFactory = new BookmarkFactory();

    // CloudValue keys
    public static final String BOOKMARK_KEY_PREFFIX = "bmp_";
    /**
     * Page bookmark key: prefix, pdf id, then the 1-based page number. For example, pdf 42 with
     * page index 4 gives "bmp_42_5".
     */
    public static final String BOOKMARK_KEY_FORMAT = BOOKMARK_KEY_PREFFIX + "%1$s_%2$s";
    public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
    /**
     * For example, pdf 42 gives "lrp_42"; the stored value is the 1-based page number as text.
     */
    public static final String LAST_READ_PAGE_KEY_FORMAT = LAST_READ_PAGE_KEY_PREFFIX + "%1$s";
    public static final String LAST_READ_PDF_KEY = "lrpdf";

    public static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
    /**
     * Audio/video bookmark key: prefix, pdf id, group id, av id. For example, pdf 42, group 7 and
     * id "x" give "av_42_7_x".
     */
    public static final String AV_BOOKMARK_KEY_FORMAT = AV_BOOKMARK_KEY_PREFFIX + "%1$s_%2$s_%3$s";

    // KV keys
    public static final String KEY_CLOUDKV = "cbCloudKV";
    public static final String KEY_ISSUE_ID = "cbPdfId";
    public static final String KEY_GROUP_ID = "cbPdfGroupId";
    public static final String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
    public static final String KEY_RELEASE_DATE = "cbReleaseDate";
    public static final String KEY_ARTICLE_ID = "cbArticleId";
    public static final String KEY_PLATFORM = "cbPlatform";
    public static final String KEY_TIMESTAMP = "cbTimestamp";

    // File keys
    public static final String KEY_CLOUD_FILE = "cbCloudFile";
    public static final String KEY_TYPE = "cbType";
    public static final String KEY_REQUIRE_PDF = "cbRequirePdf";

    // Meta keys
    public static final String META_KEY_ISSUE_ID = "Issueid";
    public static final String META_KEY_GROUP_ID = "Groupid";
    public static final String META_KEY_TIMESTAMP = "Timestamp";
    public static final String META_KEY_PLATFORM = "Platform";
    public static final String META_KEY_REQUIRE_PDF = "Requireissue";
    public static final String META_KEY_PAGE_ID = "Pageid";
    public static final String META_KEY_ARTICLE_ID = "Articleid";
    public static final String META_KEY_TYPE = "Type";

    // LocalUI Events
    public static final String EV_CLOUD_BOOKMARKS_UPDATED = "evCloudBookmarksUpdated";

    /**
     * Protected so that instances come only from init or from subclasses such as
     * RemoteBookmarkManager.
     */
    protected BookmarkCloudManager() {
    }

    public static final String TAG = "P4PLib2";

    /**
     * May return null, so callers must check before use.
     */
    public static BookmarkCloudManager get() {
        return mSingleton;
    }

    public static BookmarkFactory getFactory() {
        return mFactory;
    }

    public static void setFactory(final BookmarkFactory bookmarkFactory) {
        BookmarkCloudManager.mFactory = bookmarkFactory;
    }

    /**
     * Shuts down any previous instance first so that a remote binding is released before the
     * singleton is replaced. In a non-main process, BIND_AUTO_CREATE starts the service if it is
     * not running. Only the main-process instance registers for cloud events.
     */
    public static void init() {
        final Context context = App.get();
        if (mSingleton != null) {
            mSingleton.shutdown();
        }
        if (App.get().isMainProcess()) {
            mSingleton = new BookmarkCloudManager();
            EventPoster.register("evCloudManagerInitialized", mSingleton);
            EventPoster.register("evCloudManagerSync", mSingleton);
            EventPoster.register("evCloudManagerFileReady", mSingleton);
        } else {
            RemoteBookmarkManager rb = null;
            try {
                rb = new RemoteBookmarkManager();
                context.bindService(
                        new Intent(context,
                                CloudBookmarksService.class), rb.mServiceConn,
                        Context.BIND_AUTO_CREATE);
            } catch (final Throwable t) {
                // Any failure while creating or binding the remote manager leaves the singleton
                // null.
                t.printStackTrace();
                rb = null;
            }
            mSingleton = rb;
        }
    }

    /**
     * A bookmark may carry a cloud file, a key-value entry, or both, and each part present is
     * pushed to the cloud manager. Returns true if at least one part was stored, and false when
     * the cloud is not ready or neither part is set.
     */
    public boolean addBookmark(final CloudBookmark bookmark) {
        if (!CloudManager.isReady()) {
            return false;
        }
        boolean is_done = false;
        if (bookmark.cloudFile != null) {
            CloudManager.getInstance().putFile(bookmark.cloudFile);
            is_done = true;
        }
        if (bookmark.cloudKv != null) {
            CloudManager.getInstance().addValue(bookmark.cloudKv);
            is_done = true;
        }

        return is_done;
    }

    /**
     * Posts with this manager as the data; listeners are expected to re-query the bookmark lists.
     */
    protected void fireBookmarksUpdatedEvent() {
        EventPoster.post(EV_CLOUD_BOOKMARKS_UPDATED, this);
    }

    /**
     * Return a list of all Bookmarks in Cloud. If downloadedOnly is set, will
     * return only Bookmarks whose download is complete.
     */
    public List<CloudBookmark> getAllBookmarks(final boolean downloadedOnly) {
        // Key-value entries are read first, then files, and each is converted by the factory. A
        // bookmark is kept only when the factory returns one whose download task has a group. On
        // any error the list built so far is returned, unsorted if the failure came before the
        // sort.
        final List<CloudBookmark> out = new ArrayList<>();
        if (!CloudManager.isReady()) {
            return out;
        }
        try {
            final List<CloudKeyValue> validValues = CloudManager.getInstance()
                    .getValues();
            CloudBookmark bmp = null;
            for (final CloudKeyValue ckv : validValues) {
                bmp = getFactory().fromEntry(ckv);
                if (bmp != null && bmp.downloadTask != null
                        && bmp.downloadTask.getGroup() != null) {
                    if (downloadedOnly) {
                        if (bmp.isDownloadComplete()) {
                            out.add(bmp);
                        }
                    } else {
                        out.add(bmp);
                    }
                }
            }

            final List<CloudFile> validFiles = CloudManager.getInstance()
                    .getFiles();
            bmp = null;
            for (final CloudFile cf : validFiles) {
                bmp = getFactory().fromCloudItem(cf);
                if (bmp != null && bmp.downloadTask != null
                        && bmp.downloadTask.getGroup() != null) {
                    if (downloadedOnly) {
                        if (bmp.isDownloadComplete()) {
                            out.add(bmp);
                        }
                    } else {
                        out.add(bmp);
                    }
                }
            }
            // Sorted newest first across both sources, so entries and files are interleaved by
            // timestamp.
            if (out.size() > 1) {
                Collections.sort(out, new TimestampDescComparator());
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Looks the id up as a key-value key first and then as a file id, so a key-value match wins.
     * Unlike getAllBookmarks, no download-task filter is applied. Returns null when the cloud is
     * not ready, nothing matches or an error occurs.
     */
    public CloudBookmark getBookmarkById(final String uuid) {
        if (!CloudManager.isReady()) {
            return null;
        }
        try {
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(uuid);
            if (ckv != null) {
                return getFactory().fromEntry(ckv);
            }
            final CloudFile cf = CloudManager.getInstance()
                    .getFile(uuid);
            if (cf != null) {
                return getFactory().fromCloudItem(cf);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups the result of getAllBookmarks by pdfId. Because that list is already sorted, each
     * group stays newest first. The result is empty when the cloud is not ready.
     */
    public SparseArray<List<CloudBookmark>> getBookmarksByPdf(
            final boolean downloadedOnly) {
        final SparseArray<List<CloudBookmark>> out = new SparseArray<>();
        final List<CloudBookmark> bookmarks = getAllBookmarks(downloadedOnly);
        List<CloudBookmark> bList = null;
        for (final CloudBookmark bmp : bookmarks) {
            bList = out.get(bmp.pdfId);
            if (bList == null) {
                bList = new ArrayList<>();
                out.put(bmp.pdfId, bList);
            }
            bList.add(bmp);
        }
        return out;
    }

    /**
     * Collects the page, audio/video and article bookmarks of one pdf, with the same download-task
     * filter as getAllBookmarks but with no downloaded-only option, and sorts them newest first.
     */
    public List<CloudBookmark> getBookmarksForPdf(final int pdfId) {
        final List<CloudBookmark> out = new ArrayList<>();
        if (!CloudManager.isReady()) {
            return out;
        }
        try {
            final String pdfIdStr = Integer.toString(pdfId);
            final String bmpIdStr = BOOKMARK_KEY_PREFFIX + pdfIdStr;
            CloudBookmark bmp = null;
            final List<CloudKeyValue> validValues = CloudManager.getInstance()
                    .getValues();
            for (final CloudKeyValue ckv : validValues) {
                // Page bookmarks are matched by key prefix. For example, pdf 42 gives the prefix
                // "bmp_42".
                if (ckv.getKey().startsWith(bmpIdStr) == true) {
                    bmp = getFactory().fromEntry(ckv);
                    if (bmp != null && bmp.downloadTask != null
                            && bmp.downloadTask.getGroup() != null) {
                        out.add(bmp);
                    }
                } else if (ckv.getKey().startsWith(AV_BOOKMARK_KEY_PREFFIX)) {
                    // Audio/video keys hold the pdf id between underscores. For example,
                    // "av_42_7_x" contains "_42_" for pdf 42.
                    final String avBmpIdStr = "_" + pdfIdStr + "_";
                    if (ckv.getKey().contains(avBmpIdStr)) {
                        bmp = getFactory().fromEntry(ckv);
                        if (bmp != null && bmp.downloadTask != null
                                && bmp.downloadTask.getGroup() != null) {
                            out.add(bmp);
                        }
                    }
                }
            }

            final List<CloudFile> validFiles = CloudManager.getInstance()
                    .getFiles();
            bmp = null;
            for (final CloudFile cf : validFiles) {
                // Files are matched on their Issueid metadata, which defaults to "-1" when
                // missing.
                if (pdfIdStr.equals(cf.getMeta(META_KEY_ISSUE_ID, "-1"))) {
                    bmp = getFactory().fromCloudItem(cf);
                    if (bmp != null && bmp.downloadTask != null
                            && bmp.downloadTask.getGroup() != null) {
                        out.add(bmp);
                    }
                }
            }

            if (out.size() > 1) {
                Collections.sort(out, new TimestampDescComparator());
            }

        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Returns all key-value entries whose key starts with the given prefix.
     */
    public List<CloudKeyValue> getCustomKVBookmarks(final String key) {
        // Returns raw entries without factory conversion or download filtering; null entries are
        // skipped. The result is empty when the cloud is not ready.
        final List<CloudKeyValue> out = new ArrayList<>();
        if (!CloudManager.isReady()) {
            return out;
        }
        try {
            final List<CloudKeyValue> validValues = CloudManager.getInstance()
                    .getValues();
            for (final CloudKeyValue ckv : validValues) {
                if (ckv != null) {
                    if (ckv.getKey().startsWith(key)) {
                        out.add(ckv);
                    }
                }
            }
            return out;
        } catch (final Throwable e) {
            Log.e(TAG, "getCustomKVBookmarks", e);
        }
        return out;
    }

    /**
     * Returns the last read page index of the pdf with the provided id.
     *
     * @param pdfId
     * @return the stored page number with -1 correction, -1 if none is stored
     */
    public int getLastReadRawPageIdx(final int pdfId) {
        // Reverses the +1 applied by setLastReadPage. For example, a stored "5" yields index 4.
        // The method returns -1 when no entry exists, and 0 when the cloud is not ready or the
        // value cannot be parsed, so 0 can also mean "unknown".
        if (!CloudManager.isReady()) {
            return 0;
        }
        try {
            final String key = String.format(LAST_READ_PAGE_KEY_FORMAT, pdfId);
            final CloudKeyValue ckv = CloudManager.getInstance().getValue(key);
            if (ckv == null) {
                return -1;
            } else {
                return Integer.parseInt(ckv.getValue()) - 1;
            }
        } catch (final Throwable e) {
            Log.e(TAG, "getLastReadPage", e);
        }
        return 0;
    }

    /**
     * Scans every bookmark, downloaded or not, for an article bookmark (typeId 5) with this pdf
     * and article id. When the cloud is not ready the list is empty, so the result is false.
     */
    public boolean hasArticleBookmark(final int pdfId, final String articleId) {
        final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
        if (allBookmarks == null) {
            return false;
        } else {
            for (int i = 0; i < allBookmarks.size(); i++) {
                final CloudBookmark ab = allBookmarks.get(i);
                // 5 = article bookmark
                if (ab.typeId == 5) {
                    if (ab.pdfId == pdfId) {
                        if (ab.articleId.equals(articleId)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Exact key lookup; an entry marked deleted counts as absent, and errors yield false.
     */
    public boolean hasAvBookmark(final int pdfId, final int groupId, final String avId) {
        if (!CloudManager.isReady()) {
            return false;
        }
        try {
            final String key = String
                    .format(AV_BOOKMARK_KEY_FORMAT, pdfId, groupId, avId);
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            return ckv != null && !ckv.isDeleted();
        } catch (final Throwable e) {
            Log.e(TAG, "hasAvBookmark", e);
        }
        return false;
    }

    /**
     * pageNo is 0-based and turned into the 1-based key used by setBookmark. For example, pdf 42
     * with pageNo 0 checks "bmp_42_1".
     */
    public boolean hasBookmark(final int pdfId, final int pageNo) {
        if (!CloudManager.isReady()) {
            return false;
        }
        try {
            final String key = String.format(BOOKMARK_KEY_FORMAT, pdfId,
                    pageNo + 1);
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            return ckv != null && !ckv.isDeleted();
        } catch (final Throwable e) {
            Log.e(TAG, "hasBookmark", e);
        }
        return false;
    }

    /**
     * Checks if a non-deleted kv entry exists for the key.
     */
    public boolean hasCustomKVBookmark(final String key) {
        if (!CloudManager.isReady()) {
            return false;
        }
        try {
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            return ckv != null && !ckv.isDeleted();
        } catch (final Throwable e) {
            Log.e(TAG, "hasCustomKV", e);
        }
        return false;
    }

    /**
     * Removes every bookmark of the pdf, including ones not yet downloaded. Errors are swallowed,
     * so a failure partway through leaves the earlier removals in place.
     */
    public void removeAllForPdf(final int pdfId) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
            for (int i = 0; i < allBookmarks.size(); i++) {
                final CloudBookmark b = allBookmarks.get(i);
                if (b.pdfId == pdfId) {
                    removeBookmark(b);
                }
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * The key-value part is only marked deleted, so it still exists with a deleted flag, while the
     * file part is deleted. Both steps run when a bookmark has both parts.
     */
    public void removeBookmark(final CloudBookmark bm) {
        if (!CloudManager.isReady()) {
            return;
        }
        if (bm.cloudKv != null) {
            bm.cloudKv.markDeleted();
        }
        if (bm.cloudFile != null) {
            bm.cloudFile.delete();
        }

    }

    /**
     * Builds an article bookmark (typeId 5, type "text_article") stored as a cloud file named
     * after the current millisecond time, with JSON metadata for type, group, issue, article,
     * page, platform and timestamp. The page is stored 1-based. The download task comes from the
     * current app context's page config when one exists. The HTML is saved to the file's local
     * path and the file is then pushed through addBookmark, whose result is returned.
     */
    public boolean setArticleBookmark(final int pdfId, final int groupId, final Date releaseDate,
                                      final int rawPageNo, final String articleId, final String htmlContent) {
        final BookmarkFactory factory = getFactory();
        CloudBookmark bm;
        try {
            bm = new CloudBookmark();
            bm.type = "text_article";
            bm.typeId = 5;
            bm.groupId = groupId;
            bm.pdfId = pdfId;
            bm.articleId = articleId;
            bm.releaseDate = releaseDate;
            bm.rawPageNo = rawPageNo + 1;
            factory.getPlatform();
            bm.platform = "android";
            bm.timestamp = factory.getCurrentTimestamp();
            final JSONObject meta = new JSONObject();
            meta.put(META_KEY_TYPE, bm.type);
            meta.put(META_KEY_GROUP_ID, Integer.toString(bm.groupId));
            meta.put(META_KEY_ISSUE_ID, Integer.toString(bm.pdfId));
            meta.put(META_KEY_ARTICLE_ID, bm.articleId);
            meta.put(META_KEY_PAGE_ID, Integer.toString(bm.rawPageNo));
            meta.put(META_KEY_PLATFORM, bm.platform);
            meta.put(META_KEY_TIMESTAMP, Long.toString(bm.timestamp));
            // The file name comes from System.currentTimeMillis(), separate from the factory
            // timestamp written into the metadata.
            bm.cloudFile = new CloudFile(CloudManager.getInstance(),
                    Long.toString(System.currentTimeMillis()), new Date(), meta, false);
            if (App.get().getCurrentAppContext() != null) {
                bm.downloadTask = App.get().getCurrentAppContext().getPageConfig().getDocument(bm.pdfId);
            }
            bm.content = htmlContent;
        } catch (final Throwable e) {
            e.printStackTrace();
            bm = null;
        }
        // Content is written to the file's local path before addBookmark hands the file to
        // putFile.
        bm.saveContent(bm.cloudFile.getFile().getAbsolutePath());
        return addBookmark(bm);
    }

    /**
     * Removes only the first matching article bookmark for this pdf and returns true; later
     * duplicates stay. Returns false when nothing matches or the cloud is not ready.
     */
    public boolean unsetArticleBookmark(final int pdfId, final String articleId) {
        final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
        if (allBookmarks == null) {
            return false;
        } else {
            for (int i = 0; i < allBookmarks.size(); i++) {
                final CloudBookmark ab = allBookmarks.get(i);
                if (ab.typeId == 5) {
                    if (ab.pdfId == pdfId) {
                        if (ab.articleId.equals(articleId)) {
                            get().removeBookmark(ab);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * The key's presence marks the bookmark; the value is just the current factory timestamp, so
     * setting it again only refreshes that timestamp.
     */
    public void setAvBookmark(final int pdfId, final int groupId, final String avId) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final String key = String
                    .format(AV_BOOKMARK_KEY_FORMAT, pdfId, groupId, avId);
            CloudManager.getInstance().putValue(
                    key,
                    Long.toString(getFactory()
                            .getCurrentTimestamp()));
        } catch (final Throwable e) {
            Log.e(TAG, "setAvBookmark", e);
        }
    }

    /**
     * The key depends only on pdfId and rawPageNo + 1, and the value is the current timestamp. For
     * example, pdf 42 with rawPageNo 4 writes "bmp_42_5".
     */
    public void setBookmark(final int pdfId, final int groupId, final Date d,
                            final int rawPageNo) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final String key = String.format(BOOKMARK_KEY_FORMAT, pdfId,
                    rawPageNo + 1);
            CloudManager.getInstance().putValue(
                    key,
                    Long.toString(getFactory()
                            .getCurrentTimestamp()));
        } catch (final Throwable e) {
            Log.e(TAG, "setBookmark", e);
        }

    }

    /**
     * Stores a custom key value pair. A null value stores the current
     * timestamp instead.
     */
    public void setCustomKVBookmark(final String key, final String value) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            String timeStamp = value;
            if (value == null) {
                timeStamp = Long.toString(getFactory()
                        .getCurrentTimestamp());
            }
            CloudManager.getInstance().putValue(key, timeStamp);
        } catch (final Throwable e) {
            Log.e(TAG, "setCustomKVBookmark", e);
        }

    }

    /**
     * @param pageNo
     *            the page index, stored with +1 correction
     */
    public void setLastReadPage(final int pdfId, final int pageNo) {
        // For example, pdfId 42 with pageNo 4 stores "5" under "lrp_42"; getLastReadRawPageIdx
        // reads it back as 4.
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final String key = String.format(LAST_READ_PAGE_KEY_FORMAT, pdfId);
            CloudManager.getInstance().putValue(key,
                    Integer.toString(pageNo + 1));
        } catch (final Throwable e) {
            Log.e(TAG, "setLastReadPage", e);
        }
    }

    /**
     * Unbinds the service only when the current singleton is remote; for a main-process instance
     * it does nothing. Unbind errors are ignored.
     */
    public void shutdown() {
        if (mSingleton instanceof RemoteBookmarkManager) {
            try {
                App.get().unbindService(
                        ((RemoteBookmarkManager) mSingleton).mServiceConn);
            } catch (final Throwable t) {
            }
        }
    }

    /**
     * Unlike the other methods, checks only that a cloud manager exists, not that it is ready.
     */
    public void synchronize() {
        if ((CloudManager.getInstance() != null)) {
            CloudManager.getInstance().syncNow();
        }
    }

    @Override
    public boolean uiEvent(final String eId, final Object data) {
        if (eId.equals("evCloudManagerInitialized")) {
            fireBookmarksUpdatedEvent();
        } else if (eId.equals("evCloudManagerSync")) {
            final SyncTask task = (SyncTask) data;
            // STATE_WAITING or a finished values/files load triggers a refresh. Other sync progress
            // is ignored.
            if ((task.getState() == SyncTask.STATE_WAITING) || task.isValuesLoaded()
                    || task.isFilesLoaded()) {

                fireBookmarksUpdatedEvent();
            }
        } else if (eId.equals("evCloudManagerFileReady")) {
            final CloudFile file = (CloudFile) data;
            // Only files of type "cut_out" or "text_cut" trigger a refresh. A file without a Type
            // defaults to "bookmark" and is ignored.
            final String type = file.getMeta("Type", "bookmark");
            if (type.equals("cut_out") || type.equals("text_cut")) {
                fireBookmarksUpdatedEvent();
            }
        }
        return true;
    }

    /**
     * Soft-deletes the entry by marking it deleted. A missing entry is a no-op, and errors are
     * logged.
     */
    public void unsetAvBookmark(final int pdfId, final int groupId, final String avId) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final String key = String
                    .format(AV_BOOKMARK_KEY_FORMAT, pdfId, groupId, avId);
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            if (ckv != null) {
                ckv.markDeleted();
            }
        } catch (final Throwable e) {
            Log.e(TAG, "unsetAvBookmark", e);
        }
    }

    /**
     * pageNo is 0-based, so the key matches the one written by setBookmark for the same page.
     */
    public void unsetBookmark(final int pdfId, final int pageNo) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final String key = String.format(BOOKMARK_KEY_FORMAT, pdfId,
                    pageNo + 1);
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            if (ckv != null) {
                ckv.markDeleted();
            }
        } catch (final Throwable e) {
            Log.e(TAG, "unsetBookmark", e);
        }
    }

    /**
     * Marks the entry deleted, so hasCustomKVBookmark then returns false; a missing key is a
     * no-op.
     */
    public void unsetCustomKVBookmark(final String key) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            final CloudKeyValue ckv = CloudManager.getInstance()
                    .getValue(key);
            if (ckv != null) {
                ckv.markDeleted();
            }
        } catch (final Throwable e) {
            Log.e(TAG, "unsetCustomKVBookmark", e);
        }
    }

    /**
     * Same scan as the two-argument version but matches the article id in any pdf.
     */
    public boolean hasArticleBookmark(final String articleId) {
        final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
        if (allBookmarks == null) {
            return false;
        } else {
            for (int i = 0; i < allBookmarks.size(); i++) {
                final CloudBookmark ab = allBookmarks.get(i);
                if (ab.typeId == 5) {
                    if (ab.articleId.equals(articleId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Removes only the first article bookmark with this id, in any pdf, using the newest-first
     * order of getAllBookmarks.
     */
    public boolean unsetArticleBookmark(final String articleId) {
        final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
        if (allBookmarks == null) {
            return false;
        } else {
            for (int i = 0; i < allBookmarks.size(); i++) {
                final CloudBookmark ab = allBookmarks.get(i);
                if (ab.typeId == 5) {
                    if (ab.articleId.equals(articleId)) {
                        get().removeBookmark(ab);
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
