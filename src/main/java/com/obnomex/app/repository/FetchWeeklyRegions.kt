package com.obnomex.app.repository

import androidx.lifecycle.LiveDataScope
import com.obnomex.app.util.Result
import org.json.JSONObject

suspend fun fetchWeeklyRegions(collector: LiveDataScope<kotlin.collections.Map<*, *>>,
                               repository: RegionsRepository,
                               json: JSONObject?) {

    val result = repository.parseSollazoCodesUseCase(json)

    if (result is Result.Success) {
        val groups = result.data

        collector.emit(groups)
    }
    else {
        val empty = emptyMap<String, String>()
        collector.emit(empty)
    }
}
