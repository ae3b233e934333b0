/*
 * Keeps per-user bookmarks in the onlineBookmarks table and serves them as a one-shot list, as a
 * live observable list, or through bulk writes. Writes go through a nine-column insertion adapter
 * that formats createdAt as fixed-pattern text, and reads rebuild each OnlineBookmark using the
 * shared converter's parseDate. observeBookmarks gives Room's invalidation tracker a callable that
 * runs again when the table is invalidated while observed, whereas getBookmarks runs once per
 * call. replaceAll wraps the inherited ArticleStore.replaceAll in a database transaction by
 * handing a BookmarkReplaceTransaction to withTransaction, which calls back into superReplaceAll.
 * deleteAll reuses one shared prepared DELETE statement.
 */
package com.obnomex.app.data.local.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.util.DBUtil;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnomex.app.data.bookmark.online.OnlineBookmark;
import com.obnomex.app.data.local.room.Converters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RoomBookmarkDao extends ArticleStore {
    /**
     * Database used for every query, for the invalidation tracker behind observeBookmarks and for
     * the transaction opened by replaceAll.
     */
    private final RoomDatabase __db;

    /**
     * INSERT OR REPLACE adapter used by insertAll. A bookmark whose key collides with a stored row
     * overwrites that row.
     */
    private final EntityInsertionAdapter<OnlineBookmark> __insertionAdapterOfOnlineBookmark;

    /**
     * Only parseDate is used here, for createdAt on both read paths.
     */
    private final Converters converter = new Converters();

    /**
     * Reusable DELETE statement. Each deleteAll acquires it and must hand it back with release so
     * that later calls can use it again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public RoomBookmarkDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOnlineBookmark = new EntityInsertionAdapter<OnlineBookmark>(__db) {
            @Override
            public String createQuery() {
                // Nine placeholders, bound in this column order: id 1, articleId 2, userPlenigoId
                // 3, portal 4, createdAt 5, title 6, subtitle 7, location 8, url 9.
                return "INSERT OR REPLACE INTO `onlineBookmarks` (`id`,`articleId`,`userPlenigoId`,`portal`,`createdAt`,`title`,`subtitle`,`location`,`url`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OnlineBookmark value) {
                // id and articleId are bound as longs with no null check, while every text column
                // branches to bindNull when its getter returns null.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getArticleId());
                if (value.getUserPlenigoId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUserPlenigoId());
                }
                if (value.getPortal() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPortal());
                }
                final Date _tmpCreatedAt = value.getCreatedAt();
                final String _tmp;
                if (_tmpCreatedAt != null) {
                    // The pattern matches the article adapter's: 19 characters at second precision
                    // with no zone, so milliseconds are lost on the way into column 5.
                    _tmp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(_tmpCreatedAt);
                } else {
                    _tmp = null;
                }
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getSubtitle());
                }
                if (value.getLocation() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLocation());
                }
                if (value.getUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUrl());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, every bookmark of every user and portal is removed.
                final String _query = "DELETE FROM onlineBookmarks";
                return _query;
            }
        };
    }

    @Override
    public LiveData<List<OnlineBookmark>> observeBookmarks(final String userId) {
        // userId is bound directly with no null branch, unlike in getBookmarks.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onlineBookmarks WHERE userPlenigoId=?", 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, userId);
        // Because onlineBookmarks is the watched table, writes to it such as insertAll and
        // deleteAll invalidate the LiveData and rerun call() for an active observer. false means
        // the query runs outside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"onlineBookmarks"}, false, new Callable<List<OnlineBookmark>>() {
            @Override
            public List<OnlineBookmark> call() throws ParseException {
                    // call() closes only its cursor and leaves _statement bound, so every run of
                    // the callable reuses the same userId. _statement.release() is left to finalize().
                    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                    try {
                        // Indexes are looked up by name on every run of the callable, so a missing
                        // column throws from call().
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
                        final int _cursorIndexOfUserPlenigoId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPlenigoId");
                        final int _cursorIndexOfPortal = CursorUtil.getColumnIndexOrThrow(_cursor, "portal");
                        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                        final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
                        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
                        final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                        // When the table is empty or no row matches userId, the result is an empty
                        // list, not null.
                        final List<OnlineBookmark> _result = new ArrayList<OnlineBookmark>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final OnlineBookmark _item;
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            final int _tmpArticleId;
                            _tmpArticleId = _cursor.getInt(_cursorIndexOfArticleId);
                            final String _tmpUserPlenigoId;
                            if (_cursor.isNull(_cursorIndexOfUserPlenigoId)) {
                                _tmpUserPlenigoId = null;
                            } else {
                                _tmpUserPlenigoId = _cursor.getString(_cursorIndexOfUserPlenigoId);
                            }
                            final String _tmpPortal;
                            if (_cursor.isNull(_cursorIndexOfPortal)) {
                                _tmpPortal = null;
                            } else {
                                _tmpPortal = _cursor.getString(_cursorIndexOfPortal);
                            }
                            final String _tmpCreatedAt;
                            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                                _tmpCreatedAt = null;
                            } else {
                                _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                            }
                            final Date _tmpCreatedAtConv;
                            // Any exception thrown by parseDate leaves call() and aborts the whole
                            // list for that run, not just the one row.
                            _tmpCreatedAtConv = converter.parseDate(_tmpCreatedAt);
                            final String _tmpTitle;
                            if (_cursor.isNull(_cursorIndexOfTitle)) {
                                _tmpTitle = null;
                            } else {
                                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                            }
                            final String _tmpSubtitle;
                            if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                                _tmpSubtitle = null;
                            } else {
                                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                            }
                            final String _tmpLocation;
                            if (_cursor.isNull(_cursorIndexOfLocation)) {
                                _tmpLocation = null;
                            } else {
                                _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                            }
                            final String _tmpUrl;
                            if (_cursor.isNull(_cursorIndexOfUrl)) {
                                _tmpUrl = null;
                            } else {
                                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                            }
                            // The constructor argument order mirrors the insert's column order:
                            // id, articleId, userPlenigoId, portal, createdAt, title, subtitle,
                            // location, url.
                            _item = new OnlineBookmark(_tmpId,_tmpArticleId,_tmpUserPlenigoId,_tmpPortal,_tmpCreatedAtConv,_tmpTitle,_tmpSubtitle,_tmpLocation,_tmpUrl);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object getBookmarks(final String userId, final String portalId,
            Continuation<? super List<OnlineBookmark>> d_) {
        // Either argument may be null; each one takes its own branch, so bindString never receives null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onlineBookmarks WHERE userPlenigoId=? AND portal=?", 2);
        int _argIndex = 1;
        // A null userId binds SQL NULL, and userPlenigoId=NULL is never true in SQL, so the query
        // then returns no rows, even for bookmarks stored with a null user. A null portalId
        // behaves the same way.
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        if (portalId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, portalId);
        }
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        // false means no transaction. Unlike the observed query, the callable runs once for this
        // suspend call.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OnlineBookmark>>() {
            @Override
            public List<OnlineBookmark> call() throws ParseException {
                    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                    try {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
                        final int _cursorIndexOfUserPlenigoId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPlenigoId");
                        final int _cursorIndexOfPortal = CursorUtil.getColumnIndexOrThrow(_cursor, "portal");
                        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                        final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
                        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
                        final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                        // Only rows that match both filters are included, so a known userId with
                        // an unknown portalId gives an empty list.
                        final List<OnlineBookmark> _result = new ArrayList<OnlineBookmark>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final OnlineBookmark _item;
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            final int _tmpArticleId;
                            _tmpArticleId = _cursor.getInt(_cursorIndexOfArticleId);
                            final String _tmpUserPlenigoId;
                            if (_cursor.isNull(_cursorIndexOfUserPlenigoId)) {
                                _tmpUserPlenigoId = null;
                            } else {
                                _tmpUserPlenigoId = _cursor.getString(_cursorIndexOfUserPlenigoId);
                            }
                            final String _tmpPortal;
                            if (_cursor.isNull(_cursorIndexOfPortal)) {
                                _tmpPortal = null;
                            } else {
                                _tmpPortal = _cursor.getString(_cursorIndexOfPortal);
                            }
                            final String _tmpCreatedAt;
                            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                                _tmpCreatedAt = null;
                            } else {
                                _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                            }
                            final Date _tmpCreatedAtConv;
                            _tmpCreatedAtConv = converter.parseDate(_tmpCreatedAt);
                            final String _tmpTitle;
                            if (_cursor.isNull(_cursorIndexOfTitle)) {
                                _tmpTitle = null;
                            } else {
                                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                            }
                            final String _tmpSubtitle;
                            if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                                _tmpSubtitle = null;
                            } else {
                                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                            }
                            final String _tmpLocation;
                            if (_cursor.isNull(_cursorIndexOfLocation)) {
                                _tmpLocation = null;
                            } else {
                                _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                            }
                            final String _tmpUrl;
                            if (_cursor.isNull(_cursorIndexOfUrl)) {
                                _tmpUrl = null;
                            } else {
                                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                            }
                            _item = new OnlineBookmark(_tmpId,_tmpArticleId,_tmpUserPlenigoId,_tmpPortal,_tmpCreatedAtConv,_tmpTitle,_tmpSubtitle,_tmpLocation,_tmpUrl);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                        // Unlike the observing query, this one-shot query calls _statement.release() in
                        // finally, after the cursor is closed.
                        _statement.release();
                    }
                }
        }, d_);
    }

    @Override
    public Object insertAll(final List<OnlineBookmark> bookmarks, Continuation<? super Unit> d_) {
        // An empty list commits an empty transaction and changes nothing. If two entries in the
        // list share a key, the later one overwrites the earlier because the adapter's statement
        // is INSERT OR REPLACE.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                __db.beginTransaction();
                try {
                    // All bookmarks pass through the adapter between beginTransaction() and setTransactionSuccessful(). Keep it last in
                    // try, so a throw partway through skips it while endTransaction() still runs.
                    __insertionAdapterOfOnlineBookmark.insert(bookmarks);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, d_);
    }

    @Override
            public Object replaceAll(final List<OnlineBookmark> bookmarks,
            Continuation<? super Unit> d_) {
        // withTransaction opens a database transaction and then invokes the
        // BookmarkReplaceTransaction with the continuation. Whatever the inherited replaceAll
        // writes is either committed together or, if it throws, rolled back.
        return RoomDatabaseKt.withTransaction(__db, new BookmarkReplaceTransaction(RoomBookmarkDao.this, bookmarks), d_);
    }

    // Runs the inherited replaceAll, bypassing the transactional override above.
    Object superReplaceAll(final List<OnlineBookmark> bookmarks, Continuation<? super Unit> d_) {
        // Java allows super.replaceAll only inside this class, so the helper object calls this
        // package-private bridge instead. Calling owner.replaceAll would re-enter the override
        // above and open another transaction around the same call, recursing without end.
        return super.replaceAll(bookmarks, d_);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> d_) {
        // true marks the call as a write.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // _stmt is fetched before beginTransaction() and handed back to __preparedStmtOfDeleteAll in
                // finally, after endTransaction(), whether or not executeUpdateDelete() throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                __db.beginTransaction();
                try {
                    // The count of deleted rows is discarded; an already empty table deletes zero
                    // rows and still commits.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, d_);
    }
}
