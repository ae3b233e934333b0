/*
 * Gson model of an error body, with the invalid field names taken from invalid_fields.
 */
package com.obnomex.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
	val success: Boolean,
	val message: String?,
	@SerializedName("invalid_fields")
	val invalidFields: List<String>?
)
