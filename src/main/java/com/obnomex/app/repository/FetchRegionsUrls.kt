/*
 * Parses region URLs from the JSON through the view model's use case and emits the Int-to-String
 * map. On failure an empty map is emitted instead, so observers still receive a value.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveDataScope
import com.obnomex.app.util.Result
import org.json.JSONObject

suspend fun fetchRegionsUrls(collector: LiveDataScope<kotlin.collections.Map<Int, String>>,
                             repository: IssuesViewModel,
                             json: JSONObject) {

    val result = repository.parseRegionUrlsUseCase(json)

    if (result is Result.Success) {
        val groups = result.data as Map<Int, String>

        collector.emit(groups)
    }
    else {
        val empty = emptyMap<Int, String>()
        collector.emit(empty)
    }
}
