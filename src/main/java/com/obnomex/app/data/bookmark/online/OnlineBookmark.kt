/*
 * Immutable value for one online bookmark: article, owner, portal, creation time and display
 * fields.
 */
package com.obnomex.app.data.bookmark.online

import java.util.Date

data class OnlineBookmark(
    val id: Long,
    val articleId: Int,
    val userPlenigoId: String,
    val portal: String,
    val createdAt: Date,
    val title: String,
    val subtitle: String,
    val location: String,
    val url: String
)
