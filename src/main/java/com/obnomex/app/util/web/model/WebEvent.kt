/*
 * Named event with an arbitrary payload, serialized to a JSON string with Gson and built back from
 * an org.json JSONObject.
 */
package com.obnomex.app.util.web.model

import com.google.gson.Gson
import org.json.JSONObject

data class WebEvent (
    val name: String,
    val data: Any
) {
    /**
     * Creates a JSON String
     */
    fun toJSON(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Creates a [WebEvent] from a [JSONObject]
         */
        fun fromJSON(json: JSONObject): WebEvent? {
            // A missing name becomes an empty string and a missing data becomes Unit. Any
            // exception thrown while building yields null instead of propagating.
            return runCatching {
                WebEvent(
                    name = json.optString("name"),
                    data = json.opt("data") ?: Unit
                )
            }.getOrNull()
        }
    }
}
