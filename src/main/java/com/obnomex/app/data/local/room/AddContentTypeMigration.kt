/*
 * Upgrades the Room schema from version 2 to 3 by adding a contentType column to onlineArticles.
 */
package com.obnomex.app.data.local.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object SecondMigration : Migration(2, 3) {
	override fun migrate(database: SupportSQLiteDatabase) {
		// The column is nullable, so existing rows need no default and read back as NULL.
		database.execSQL(
			"ALTER TABLE onlineArticles " +
				"ADD COLUMN contentType TEXT NULL"
		)
	}
}
