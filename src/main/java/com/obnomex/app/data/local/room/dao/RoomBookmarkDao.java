package com.obnomex.app.data.local.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.preference.b_2;
import androidx.room.b0;
import androidx.room.d0;
import androidx.room.g0;
import androidx.room.k0.a;
import androidx.room.m;
import androidx.room.q;
import androidx.room.y;

import c.v.a.f_2;

import com.obnomex.app.data.bookmark.online.OnlineBookmark;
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
 * DAO for the onlineBookmarks table, built on ArticleStore. replaceAll is routed back to the
 * inherited implementation through BookmarkReplaceTransaction; all other queries are written out
 * here.
 */
public final class RoomBookmarkDao extends ArticleStore {
    private final y __db;

    private final q<OnlineBookmark> __insertionAdapterOfOnlineBookmark;

    private final Converters converter = new Converters();

    private final g0 __preparedStmtOfDeleteAll;

    public RoomBookmarkDao(y __db) {
        this.__db = __db;
        this.__insertionAdapterOfOnlineBookmark = new q<OnlineBookmark>(__db) {
            @Override
            public String d() {
                // INSERT OR REPLACE means a bookmark that conflicts on a unique key overwrites the
                // stored row. Bind indexes 1 to 9 follow this column list, so reorder both
                // together.
                return "INSERT OR REPLACE INTO `onlineBookmarks` (`id`,`articleId`,`userPlenigoId`,`portal`,`createdAt`,`title`,`subtitle`,`location`,`url`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void f(f_2 stmt, OnlineBookmark value) {
                // id and articleId are always bound directly and never go through a null branch.
                // They are read back with getLong and getInt respectively.
                stmt.Z(1, value.getBookmarkId());
                stmt.Z(2, value.getArticleId());
                if (value.getUserPlenigoId() == null) {
                    stmt.D0(3);
                } else {
                    stmt.t(3, value.getUserPlenigoId());
                }
                if (value.getPortal() == null) {
                    stmt.D0(4);
                } else {
                    stmt.t(4, value.getPortal());
                }
                final Date _tmpCreatedAt = value.getCreatedAt();
                final String _tmp;
                if (_tmpCreatedAt != null) {
                    // The same rules apply as in the article writer: a fresh SimpleDateFormat on
                    // each call because the class is not thread-safe, a fixed locale, the default
                    // zone and no milliseconds. A createdAt with 400 ms reads back 400 ms earlier.
                    // parseDate must accept this pattern.
                    _tmp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(_tmpCreatedAt);
                } else {
                    _tmp = null;
                }
                if (_tmp == null) {
                    stmt.D0(5);
                } else {
                    stmt.t(5, _tmp);
                }
                if (value.getTitle() == null) {
                    stmt.D0(6);
                } else {
                    stmt.t(6, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.D0(7);
                } else {
                    stmt.t(7, value.getSubtitle());
                }
                if (value.getLocation() == null) {
                    stmt.D0(8);
                } else {
                    stmt.t(8, value.getLocation());
                }
                if (value.getUrl() == null) {
                    stmt.D0(9);
                } else {
                    stmt.t(9, value.getUrl());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new g0(__db) {
            @Override
            public String d() {
                // There is no WHERE clause, so this removes the bookmarks of every user and
                // portal, not just one.
                final String _query = "DELETE FROM onlineBookmarks";
                return _query;
            }
        };
    }

    @Override
    public LiveData<List<OnlineBookmark>> observeByUserPlenigoId(final String userId) {
        // userId is bound directly with no null branch, unlike in findByUserAndPortal.
        final d0 _statement = d0.c("SELECT * FROM onlineBookmarks WHERE userPlenigoId=?", 1);
        int _argIndex = 1;
        _statement.t(_argIndex, userId);
        return __db.l().c(new String[]{"onlineBookmarks"}, false, new Callable<List<OnlineBookmark>>() {
            @Override
            public List<OnlineBookmark> call() throws ParseException {
                    // call() closes only its cursor and leaves _statement bound, so every run of
                    // the callable reuses the same userId. _statement.k() is left to finalize().
                    final Cursor _cursor = b_2.d(__db, _statement, false, null);
                    try {
                        // Indexes are looked up by name, so the table's column order does not
                        // matter; the order of the OnlineBookmark constructor arguments does.
                        final int _cursorIndexOfId = a.a(_cursor, "id");
                        final int _cursorIndexOfArticleId = a.a(_cursor, "articleId");
                        final int _cursorIndexOfUserPlenigoId = a.a(_cursor, "userPlenigoId");
                        final int _cursorIndexOfPortal = a.a(_cursor, "portal");
                        final int _cursorIndexOfCreatedAt = a.a(_cursor, "createdAt");
                        final int _cursorIndexOfTitle = a.a(_cursor, "title");
                        final int _cursorIndexOfSubtitle = a.a(_cursor, "subtitle");
                        final int _cursorIndexOfLocation = a.a(_cursor, "location");
                        final int _cursorIndexOfUrl = a.a(_cursor, "url");
                        // A query with no matching rows gives an empty list, never null.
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
                            // If parseDate throws ParseException for a stored createdAt, this run
                            // of call() fails as a whole.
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
                    }
                }

            @Override
            protected void finalize() {
                _statement.k();
            }
        });
    }

    @Override
    public Object findByUserAndPortal(final String userId, final String portalId,
            d_2<? super List<OnlineBookmark>> d_) {
        // Either argument may be null; each one takes its own branch, so t never receives null.
        final d0 _statement = d0.c("SELECT * FROM onlineBookmarks WHERE userPlenigoId=? AND portal=?", 2);
        int _argIndex = 1;
        if (userId == null) {
            _statement.D0(_argIndex);
        } else {
            _statement.t(_argIndex, userId);
        }
        // Indexes follow the order of the ? marks in the query: userPlenigoId is first and portal
        // second.
        _argIndex = 2;
        if (portalId == null) {
            _statement.D0(_argIndex);
        } else {
            _statement.t(_argIndex, portalId);
        }
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return m.a(__db, false, _cancellationSignal, new Callable<List<OnlineBookmark>>() {
            @Override
            public List<OnlineBookmark> call() throws ParseException {
                    final Cursor _cursor = b_2.d(__db, _statement, false, null);
                    try {
                        final int _cursorIndexOfId = a.a(_cursor, "id");
                        final int _cursorIndexOfArticleId = a.a(_cursor, "articleId");
                        final int _cursorIndexOfUserPlenigoId = a.a(_cursor, "userPlenigoId");
                        final int _cursorIndexOfPortal = a.a(_cursor, "portal");
                        final int _cursorIndexOfCreatedAt = a.a(_cursor, "createdAt");
                        final int _cursorIndexOfTitle = a.a(_cursor, "title");
                        final int _cursorIndexOfSubtitle = a.a(_cursor, "subtitle");
                        final int _cursorIndexOfLocation = a.a(_cursor, "location");
                        final int _cursorIndexOfUrl = a.a(_cursor, "url");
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
                        // Unlike the observing query, this one-shot query calls _statement.k() in
                        // finally, after the cursor is closed.
                        _statement.k();
                    }
                }
        }, d_);
    }

    @Override
    public Object insertAll(final List<OnlineBookmark> bookmarks, d_2<? super k> d_) {
        return m.b(__db, true, new Callable<k>() {
            @Override
            public k call() {
                __db.e();
                try {
                    // All bookmarks pass through the adapter between e() and A(). Keep A() last in
                    // try, so a throw partway through skips it while h() still runs.
                    __insertionAdapterOfOnlineBookmark.g(bookmarks);
                    __db.A();
                    return k.a;
                } finally {
                    __db.h();
                }
            }
        }, d_);
    }

    @Override
            public Object replaceAll(final List<OnlineBookmark> bookmarks,
            d_2<? super k> d_) {
        // The work is wrapped in BookmarkReplaceTransaction, which calls superReplaceAll. Calling
        // replaceAll from there would loop back into this method.
        return b0.c(__db, new BookmarkReplaceTransaction(RoomBookmarkDao.this, bookmarks), d_);
    }

    // Runs the inherited replaceAll, bypassing the transactional override above.
    Object superReplaceAll(final List<OnlineBookmark> bookmarks, d_2<? super k> d_) {
        return super.replaceAll(bookmarks, d_);
    }

    @Override
    public Object deleteAll(d_2<? super k> d_) {
        return m.b(__db, true, new Callable<k>() {
            @Override
            public k call() {
                // _stmt is fetched before e() and handed back to __preparedStmtOfDeleteAll in
                // finally, after h(), whether or not B() throws.
                final f_2 _stmt = __preparedStmtOfDeleteAll.b();
                __db.e();
                try {
                    _stmt.B();
                    __db.A();
                    return k.a;
                } finally {
                    __db.h();
                    __preparedStmtOfDeleteAll.e(_stmt);
                }
            }
        }, d_);
    }
}
