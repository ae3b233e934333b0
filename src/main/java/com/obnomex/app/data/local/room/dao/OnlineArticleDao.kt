/*
 * Room DAO for cached online articles, with lookup by itemId, a full read and an insert that
 * overwrites.
 */
package com.obnomex.app.data.local.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle

@Dao
interface OnlineArticleDao {
	/**
	 * Returns null when no row has this itemId.
	 */
	@Query("SELECT * FROM onlineArticles WHERE itemId = :id")
	suspend fun getArticle(id: Int): OnlineArticle?

	@Query("SELECT * FROM onlineArticles")
	suspend fun getAll(): List<OnlineArticle>

	/**
	 * With REPLACE, a row with the same key is removed before the new one is stored.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(article: OnlineArticle)
}
