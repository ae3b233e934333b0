/*
 * Stores and reads article rows in the onlineArticles table through Room. Writes pass each article
 * through one insertion adapter that binds six columns, turning the news components into a string
 * with the shared converter and the publish date into fixed-pattern text. Reads reverse this with
 * the same converter, parsing the stored text back into a Date. Each public method returns the
 * result of CoroutinesRoom.execute, so callers suspend while the callable runs. Pooled query
 * objects are acquired before that call and released inside the callable once its cursor is
 * closed.
 */
package com.obnomex.app.data.local.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.util.DBUtil;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle;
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

public final class RoomArticleDao implements OnlineArticleDao {
    /**
     * Database that every query and transaction in this DAO runs against; it is also handed to the
     * insertion adapter.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and used by insert; its INSERT OR REPLACE means an article
     * whose key collides with a stored row overwrites that row instead of failing.
     */
    private final EntityInsertionAdapter<OnlineArticle> __insertionAdapterOfOnlineArticle;
    /**
     * One instance serves the write path (toJson) and both read paths (fromJson, parseDate).
     */
    private final Converters converter = new Converters();
    /**
     * The adapter's SQL is fixed, so only bind varies from one article to the next.
     */
    public RoomArticleDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOnlineArticle = new EntityInsertionAdapter<OnlineArticle>(__db) {
            @Override
            public String createQuery() {
                // The column list fixes the bind indexes used below, itemId at 1 through
                // publishedAt at 6, so adding a column means changing the list, the placeholders
                // and bind together.
                return "INSERT OR REPLACE INTO `onlineArticles` (`itemId`,`dateId`,`accessRights`,`contentType`,`newsComponents`,`publishedAt`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OnlineArticle value) {
                // itemId and dateId are bound directly as numbers, while each nullable text column
                // branches to bindNull so that no null reaches bindString.
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getDateId());
                if (value.getAccessRights() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAccessRights());
                }
                if (value.getContentType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getContentType());
                }
                stmt.bindString(5, converter.toJson(value.getNewsComponents()));
                final Date _tmpPublishedAt = value.getPublishedAt();
                final String _tmp;
                if (_tmpPublishedAt != null) {
                    // A fresh SimpleDateFormat on each bind keeps that non-thread-safe class from
                    // being shared between calls. The pattern yields 19 characters at second
                    // precision with no zone, so milliseconds are dropped and the text is written
                    // in the default time zone.
                    _tmp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(_tmpPublishedAt);
                } else {
                    _tmp = null;
                }
                // _tmp is null only when the article had no date, and column 6 then holds SQL
                // NULL.
                if (_tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp);
                }
            }
        };
    }

    @Override
    public Object getArticle(final int articleId,
            Continuation<? super OnlineArticle> d_) {
        // LIMIT 1 caps the read at one row. The pooled query is acquired for one argument and must
        // go back with release() once the cursor is done.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onlineArticles WHERE itemId=? LIMIT 1", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, articleId);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        // false means no transaction is opened for this read.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OnlineArticle>() {
            @Override
            public OnlineArticle call() throws ParseException {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indexes are resolved by name before any row is read, so a missing column
                    // throws at once instead of mixing up fields.
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
                    final int _cursorIndexOfDateId = CursorUtil.getColumnIndexOrThrow(_cursor, "dateId");
                    final int _cursorIndexOfAccessRights = CursorUtil.getColumnIndexOrThrow(_cursor, "accessRights");
                    final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
                    final int _cursorIndexOfNewsComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "newsComponents");
                    final int _cursorIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
                    final OnlineArticle _result;
                    // moveToFirst() is false on an empty result, so an articleId with no row, for
                    // example 42, yields null rather than an exception.
                    if (_cursor.moveToFirst()) {
                        final int _tmpItemId;
                        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                        final int _tmpDateId;
                        _tmpDateId = _cursor.getInt(_cursorIndexOfDateId);
                        final String _tmpAccessRights;
                        // isNull is checked before getString so that a NULL text column comes back
                        // as a Java null.
                        if (_cursor.isNull(_cursorIndexOfAccessRights)) {
                            _tmpAccessRights = null;
                        } else {
                            _tmpAccessRights = _cursor.getString(_cursorIndexOfAccessRights);
                        }
                        final String _tmpContentType;
                        if (_cursor.isNull(_cursorIndexOfContentType)) {
                            _tmpContentType = null;
                        } else {
                            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
                        }
                        final String _tmpNewsComponents;
                        if (_cursor.isNull(_cursorIndexOfNewsComponents)) {
                            _tmpNewsComponents = null;
                        } else {
                            _tmpNewsComponents = _cursor.getString(_cursorIndexOfNewsComponents);
                        }
                        final List<OnlineArticle.NewsComponent> _tmpNewsComponentsConv;
                        // The raw string, possibly null, goes to the converter unchanged; what a
                        // null turns into is decided by fromJson.
                        _tmpNewsComponentsConv = converter.fromJson(_tmpNewsComponents);
                        final String _tmpPublishedAt;
                        if (_cursor.isNull(_cursorIndexOfPublishedAt)) {
                            _tmpPublishedAt = null;
                        } else {
                            _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
                        }
                        final Date _tmpPublishedAtConv;
                        // parseDate receives the stored text, or null for SQL NULL. The throws
                        // clause of call() lets a ParseException from it leave the callable.
                        _tmpPublishedAtConv = converter.parseDate(_tmpPublishedAt);
                        // The constructor arguments follow the table's column order, so a column
                        // added to the table needs a matching argument here and an index in bind.
                        _result = new OnlineArticle(_tmpItemId,_tmpDateId,_tmpAccessRights,_tmpContentType,_tmpNewsComponentsConv,_tmpPublishedAtConv);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed before _statement.release(), and both run even when reading a
                    // row throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, d_);
    }

    @Override
            public Object insert(final OnlineArticle article,
            Continuation<? super Unit> d_) {
        // true marks this as a write, and no CancellationSignal is passed for it.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // If insert throws, setTransactionSuccessful is skipped and endTransaction in
                // finally rolls the insert back. This only works while the success flag stays
                // after the insert.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfOnlineArticle.insert(article);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, d_);
    }

    /**
     * The query has no WHERE or ORDER BY clause, so the list holds every stored article in
     * whatever order SQLite returns them.
     */
    @Override
    public Object getAll(Continuation<? super List<OnlineArticle>> d_) {
        // Zero bind arguments, because the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onlineArticles", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OnlineArticle>>() {
            @Override
            public List<OnlineArticle> call() throws ParseException {
                    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                    try {
                        final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
                        final int _cursorIndexOfDateId = CursorUtil.getColumnIndexOrThrow(_cursor, "dateId");
                        final int _cursorIndexOfAccessRights = CursorUtil.getColumnIndexOrThrow(_cursor, "accessRights");
                        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
                        final int _cursorIndexOfNewsComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "newsComponents");
                        final int _cursorIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
                        // getCount() sizes the list up front. An empty table gives an empty list,
                        // never null.
                        final List<OnlineArticle> _result = new ArrayList<OnlineArticle>(_cursor.getCount());
                        // The cursor starts before the first row, so moveToNext visits each row
                        // exactly once.
                        while (_cursor.moveToNext()) {
                            final OnlineArticle _item;
                            final int _tmpItemId;
                            _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                            final int _tmpDateId;
                            _tmpDateId = _cursor.getInt(_cursorIndexOfDateId);
                            final String _tmpAccessRights;
                            if (_cursor.isNull(_cursorIndexOfAccessRights)) {
                                _tmpAccessRights = null;
                            } else {
                                _tmpAccessRights = _cursor.getString(_cursorIndexOfAccessRights);
                            }
                            final String _tmpContentType;
                            if (_cursor.isNull(_cursorIndexOfContentType)) {
                                _tmpContentType = null;
                            } else {
                                _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
                            }
                            final String _tmpNewsComponents;
                            if (_cursor.isNull(_cursorIndexOfNewsComponents)) {
                                _tmpNewsComponents = null;
                            } else {
                                _tmpNewsComponents = _cursor.getString(_cursorIndexOfNewsComponents);
                            }
                            final List<OnlineArticle.NewsComponent> _tmpNewsComponentsConv;
                            _tmpNewsComponentsConv = converter.fromJson(_tmpNewsComponents);
                            final String _tmpPublishedAt;
                            if (_cursor.isNull(_cursorIndexOfPublishedAt)) {
                                _tmpPublishedAt = null;
                            } else {
                                _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
                            }
                            final Date _tmpPublishedAtConv;
                            // The same date rule applies as in getArticle: a single
                            // unparsable publishedAt fails the whole list, not just that row.
                            _tmpPublishedAtConv = converter.parseDate(_tmpPublishedAt);
                            // One list entry is added per row, so the list size equals the row
                            // count.
                            _item = new OnlineArticle(_tmpItemId,_tmpDateId,_tmpAccessRights,_tmpContentType,_tmpNewsComponentsConv,_tmpPublishedAtConv);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                }
        }, d_);
    }
}
