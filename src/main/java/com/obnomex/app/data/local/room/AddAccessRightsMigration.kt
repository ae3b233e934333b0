/*
 * Upgrades the Room schema from version 1 to 2 by adding a nullable accessRights column to
 * onlineArticles.
 */
package com.obnomex.app.data.local.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object FirstMigration : Migration(1, 2) {
	override fun migrate(database: SupportSQLiteDatabase) {
		database.execSQL(
			"ALTER TABLE onlineArticles " +
				"ADD COLUMN accessRights TEXT NULL"
		)
	}
}
