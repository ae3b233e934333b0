package com.obnomex.app.data.local.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.preference.b_2;
import androidx.room.d0;
import androidx.room.k0.a;
import androidx.room.m;
import androidx.room.q;
import androidx.room.y;

import c.v.a.f_2;

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle;
import com.obnomex.app.data.local.room.Converters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kotlin.k;
import kotlin.o.d_2;

/**
 * DAO for the onlineArticles table. One Converters instance serves every read and write of this
 * DAO. Dates are formatted inline when written but read back through converter.parseDate.
 */
public final class RoomArticleDao implements OnlineArticleDao {
    private final y __db;
    private final q<OnlineArticle> __insertionAdapterOfOnlineArticle;
    private final Converters converter = new Converters();
    public RoomArticleDao(y __db) {
        this.__db = __db;
        this.__insertionAdapterOfOnlineArticle = new q<OnlineArticle>(__db) {
            @Override
            public String d() {
                // INSERT OR REPLACE deletes a row that conflicts on a unique key and inserts the
                // new one, so saving an article again overwrites it instead of failing. The column
                // order here fixes the bind indexes 1 to 6 used in f(), so change both together.
                return "INSERT OR REPLACE INTO `onlineArticles` (`itemId`,`dateId`,`accessRights`,`contentType`,`newsComponents`,`publishedAt`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void f(f_2 stmt, OnlineArticle value) {
                stmt.Z(1, value.getItemId());
                stmt.Z(2, value.getDateId());
                // accessRights and contentType are nullable; a null value takes the other branch,
                // so t is never handed null.
                if (value.getAccessRights() == null) {
                    stmt.D0(3);
                } else {
                    stmt.t(3, value.getAccessRights());
                }
                if (value.getContentType() == null) {
                    stmt.D0(4);
                } else {
                    stmt.t(4, value.getContentType());
                }
                stmt.t(5, converter.toJson2(value.getNewsComponents()));
                final Date _tmpPublishedAt = value.getPublishedAt();
                final String _tmp;
                if (_tmpPublishedAt != null) {
                    // A new SimpleDateFormat is built on each call because the class is not
                    // thread-safe and must not be shared. The pattern has no zone and no
                    // milliseconds, so the date is written in the JVM's default zone and the
                    // sub-second part is dropped. For example, a time with 750 ms is stored as the
                    // whole second and reads back 750 ms earlier. The locale is fixed so the
                    // digits do not follow the device setting. parseDate must accept exactly this
                    // pattern.
                    _tmp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(_tmpPublishedAt);
                } else {
                    _tmp = null;
                }
                if (_tmp == null) {
                    stmt.D0(6);
                } else {
                    stmt.t(6, _tmp);
                }
            }
        };
    }

    @Override
    public Object findArticleById(final int articleId,
            d_2<? super OnlineArticle> d_) {
        // LIMIT 1 together with moveToFirst means at most one row is read. The method yields null
        // when no article has that itemId.
        final d0 _statement = d0.c("SELECT * FROM onlineArticles WHERE itemId=? LIMIT 1", 1);
        int _argIndex = 1;
        _statement.Z(_argIndex, articleId);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return m.a(__db, false, _cancellationSignal, new Callable<OnlineArticle>() {
            @Override
            public OnlineArticle call() throws ParseException {
                final Cursor _cursor = b_2.d(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name, so the column order of SELECT * does
                    // not matter; the order of the OnlineArticle constructor arguments does.
                    final int _cursorIndexOfItemId = a.a(_cursor, "itemId");
                    final int _cursorIndexOfDateId = a.a(_cursor, "dateId");
                    final int _cursorIndexOfAccessRights = a.a(_cursor, "accessRights");
                    final int _cursorIndexOfContentType = a.a(_cursor, "contentType");
                    final int _cursorIndexOfNewsComponents = a.a(_cursor, "newsComponents");
                    final int _cursorIndexOfPublishedAt = a.a(_cursor, "publishedAt");
                    final OnlineArticle _result;
                    if (_cursor.moveToFirst()) {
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
                        _tmpNewsComponentsConv = converter.fromJson2(_tmpNewsComponents);
                        final String _tmpPublishedAt;
                        if (_cursor.isNull(_cursorIndexOfPublishedAt)) {
                            _tmpPublishedAt = null;
                        } else {
                            _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
                        }
                        final Date _tmpPublishedAtConv;
                        // call() declares ParseException. If parseDate throws it for a stored
                        // publishedAt, the lookup fails rather than returning a null date. The
                        // finally block still runs.
                        _tmpPublishedAtConv = converter.parseDate(_tmpPublishedAt);
                        _result = new OnlineArticle(_tmpItemId,_tmpDateId,_tmpAccessRights,_tmpContentType,_tmpNewsComponentsConv,_tmpPublishedAtConv);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed before _statement.k(), and both run even when reading a
                    // row throws.
                    _cursor.close();
                    _statement.k();
                }
            }
        }, d_);
    }

    @Override
            public Object insert(final OnlineArticle article,
            d_2<? super k> d_) {
        // Keep A() as the last step in try. A throw from the adapter skips it, while h() in
        // finally runs either way.
        return m.b(__db, true, new Callable<k>() {
            @Override
            public k call() {
                __db.e();
                try {
                    __insertionAdapterOfOnlineArticle.h(article);
                    __db.A();
                    return k.a;
                } finally {
                    __db.h();
                }
            }
        }, d_);
    }

    @Override
    public Object getAllArticles(d_2<? super List<OnlineArticle>> d_) {
        // There is no WHERE clause, so every stored article is returned. An empty table gives an
        // empty list, never null.
        final d0 _statement = d0.c("SELECT * FROM onlineArticles", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return m.a(__db, false, _cancellationSignal, new Callable<List<OnlineArticle>>() {
            @Override
            public List<OnlineArticle> call() throws ParseException {
                    final Cursor _cursor = b_2.d(__db, _statement, false, null);
                    try {
                        final int _cursorIndexOfItemId = a.a(_cursor, "itemId");
                        final int _cursorIndexOfDateId = a.a(_cursor, "dateId");
                        final int _cursorIndexOfAccessRights = a.a(_cursor, "accessRights");
                        final int _cursorIndexOfContentType = a.a(_cursor, "contentType");
                        final int _cursorIndexOfNewsComponents = a.a(_cursor, "newsComponents");
                        final int _cursorIndexOfPublishedAt = a.a(_cursor, "publishedAt");
                        // The capacity comes from getCount, so the list need not grow while rows
                        // are added.
                        final List<OnlineArticle> _result = new ArrayList<OnlineArticle>(_cursor.getCount());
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
                            _tmpNewsComponentsConv = converter.fromJson2(_tmpNewsComponents);
                            final String _tmpPublishedAt;
                            if (_cursor.isNull(_cursorIndexOfPublishedAt)) {
                                _tmpPublishedAt = null;
                            } else {
                                _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
                            }
                            final Date _tmpPublishedAtConv;
                            // The same date rule applies as in findArticleById: a single
                            // unparsable publishedAt fails the whole list, not just that row.
                            _tmpPublishedAtConv = converter.parseDate(_tmpPublishedAt);
                            _item = new OnlineArticle(_tmpItemId,_tmpDateId,_tmpAccessRights,_tmpContentType,_tmpNewsComponentsConv,_tmpPublishedAtConv);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.k();
                    }
                }
        }, d_);
    }
}
