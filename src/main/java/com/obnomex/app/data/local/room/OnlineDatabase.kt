/*
 * Room database holding OnlineArticle and OnlineBookmark entities at schema version 3, which is
 * the target version of SecondMigration. Callers reach the tables only through the two DAO
 * getters, and Converters handles the non-primitive columns.
 */
package com.obnomex.app.data.local.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.data.local.room.dao.ArticleStore
import com.obnomex.app.data.local.room.dao.OnlineArticleDao

/**
 * Online Room database
 */
@Database(
	entities = [
	OnlineArticle::class,
	OnlineBookmark::class
               ],
	version = 3,
	exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(
	value = [
		Converters::class
	]
)
/**
 * Room generates the concrete subclass and the DAO implementations.
 */
abstract class OnlineDatabase: RoomDatabase() {
	abstract fun getOnlineArticleDao(): OnlineArticleDao
	abstract fun getArticleStore(): ArticleStore
}
