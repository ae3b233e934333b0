/*
 * Room DAO for onlineBookmarks. It reads bookmarks per user and portal, observes them per user as
 * LiveData, and replaces the whole table through replaceAll.
 */
package com.obnomex.app.data.local.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.obnomex.app.data.bookmark.online.OnlineBookmark

@Dao
abstract class ArticleStore {
	/**
	 * Suspends and returns an empty list when no row matches both values.
	 */
	@Query("SELECT * FROM onlineBookmarks WHERE userPlenigoId = :userPlenigoId AND portal = :portal")
	abstract suspend fun getBookmarks(userPlenigoId: String, portal: String): List<OnlineBookmark>

	/**
	 * This query is not filtered by portal, and the LiveData re-emits whenever the table changes.
	 */
	@Query("SELECT * FROM onlineBookmarks WHERE userPlenigoId = :userPlenigoId")
	abstract fun observeBookmarks(userPlenigoId: String): LiveData<List<OnlineBookmark>>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	abstract suspend fun insertAll(list: List<OnlineBookmark>)

	/**
	 * The transaction makes delete and insert atomic, so observers never see the empty table in
	 * between, and a failed insert rolls back the delete.
	 */
	@Transaction
	open suspend fun replaceAll(list: List<OnlineBookmark>) {
		deleteAll()
		insertAll(list)
	}

	/**
	 * Removes the bookmarks of every user and portal, not just one.
	 */
	@Query("DELETE FROM onlineBookmarks")
	abstract suspend fun deleteAll()
}
