/*
 * Room type converters that store a NewsComponent list as a Gson JSON string, read it back, and
 * parse timestamp strings into Date.
 */
package com.obnomex.app.data.local.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle.NewsComponent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Converters {
	@TypeConverter
	fun toJson(newsComponents: List<NewsComponent>): String {
		// The anonymous TypeToken keeps the generic element type, so Gson handles each element as
		// a NewsComponent and not as a raw object.
		val type = object : TypeToken<List<NewsComponent>>() {}.type
		return Gson().toJson(
			newsComponents,
			type
		)
	}

	@TypeConverter
	fun parseDate(date: String?): Date? {
		// Null input gives null; a string not matching the pattern makes parse throw
		// ParseException.
		return date?.run {
			SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
				.parse(date)
		}
	}

	@TypeConverter
	fun fromJson(json: String): List<NewsComponent> {
		val type = object : TypeToken<List<NewsComponent>>() {}.type
		return Gson().fromJson(
			json,
			type
		)
	}
}
