/*
 * Runs the online regions use case on the JSON and, only on success, emits a Group for each entry,
 * with its key parsed as Int; on failure nothing is emitted, and a non-numeric key throws
 * NumberFormatException.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveDataScope
import com.obnomex.app.util.Result
import app.groups.Group
import org.json.JSONObject

suspend fun fetchOnlineRegions(collector: LiveDataScope<List<Group>>, repository: IssuesViewModel, json: JSONObject){
    val result = repository.onlineRegionsUseCase(json)

    if (result is Result.Success) {
        val groups = result.data.map { g ->
            Group.create(g.key.toInt(), g.value)
        }

        collector.emit(groups)
    }
}
