/*
 * Share link reply, with an optional url and its status text.
 */
package com.obnomex.app.data.remote.model

data class ShareUrl(
	val url: String?,
	val status: String
)
