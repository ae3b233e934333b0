/*
 * Creates and opens the SQLite file behind OnlineDatabase. The open helper builds the
 * onlineArticles and onlineBookmarks tables on first creation, records the identity hash Room
 * compares on later opens, and sets up the invalidation tracker on open. Both DAOs are created
 * lazily, one per database instance.
 */
package com.obnomex.app.data.local.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.obnomex.app.data.local.room.dao.ArticleStore;
import com.obnomex.app.data.local.room.dao.OnlineArticleDao;
import com.obnomex.app.data.local.room.dao.RoomArticleDao;
import com.obnomex.app.data.local.room.dao.RoomBookmarkDao;

/**
 * Room's implementation of OnlineDatabase, found by Room.databaseBuilder through its name. The
 * tables have the columns RoomArticleDao and RoomBookmarkDao read and write; version 3 is the
 * schema after FirstMigration and SecondMigration.
 */
public final class OnlineDatabase_Impl extends OnlineDatabase {
    /**
     * Volatile, so a DAO set under the lock is seen fully constructed by the unsynchronized read
     * in the getters.
     */
    private volatile OnlineArticleDao _onlineArticleDao;

    private volatile ArticleStore _articleStore;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 3 is what Room compares with the stored version to decide whether migrations
        // run. The two hash strings must match the row written into room_master_table below.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // itemId is the primary key. newsComponents is the only text column declared NOT
                // NULL, so an insert without it fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `onlineArticles` (`itemId` INTEGER NOT NULL, `dateId` INTEGER NOT NULL, `accessRights` TEXT, `contentType` TEXT, `newsComponents` TEXT NOT NULL, `publishedAt` TEXT, PRIMARY KEY(`itemId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `onlineBookmarks` (`id` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `userPlenigoId` TEXT, `portal` TEXT, `createdAt` TEXT, `title` TEXT, `subtitle` TEXT, `location` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'onlineDatabase-3')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `onlineArticles`");
                _db.execSQL("DROP TABLE IF EXISTS `onlineBookmarks`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase must be set on open so the database has a connection;
                // internalInitInvalidationTracker then prepares change tracking for the tables
                // named in createInvalidationTracker.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "onlineDatabase-3", "onlineDatabase-3");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "onlineArticles", "onlineBookmarks");
    }

    @Override
    public void clearAllTables() {
        // Room throws here when this is called on the main thread, unless main-thread queries were
        // allowed in the builder.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes run in one transaction. If either throws, endTransaction in finally
            // ends it without the success mark, and neither delete is kept.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `onlineArticles`");
            _db.execSQL("DELETE FROM `onlineBookmarks`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public OnlineArticleDao getOnlineArticleDao() {
        // Double-checked locking on this database gives one RoomArticleDao per instance, even when
        // several threads ask at once.
        if (_onlineArticleDao == null) {
            synchronized (this) {
                if (_onlineArticleDao == null) {
                    _onlineArticleDao = new RoomArticleDao(this);
                }
            }
        }
        return _onlineArticleDao;
    }

    @Override
    public ArticleStore getArticleStore() {
        // Same pattern and lock as the article DAO.
        if (_articleStore == null) {
            synchronized (this) {
                if (_articleStore == null) {
                    _articleStore = new RoomBookmarkDao(this);
                }
            }
        }
        return _articleStore;
    }
}
