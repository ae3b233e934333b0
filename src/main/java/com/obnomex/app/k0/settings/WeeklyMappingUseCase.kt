/*
 * Turns the JSON object stored as a string under "sollazoMapping" into a Map of integer keys to
 * string values, on the dispatcher given to the base use case.
 */
package com.obnomex.app.k0.settings

import com.obnomex.app.usecases.base.CoroutineUseCase
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject

class WeeklyMappingUseCase(defaultDispatcher: CoroutineDispatcher) :
    CoroutineUseCase<Any, Any>(defaultDispatcher) {
    override suspend fun execute(parameters: Any): Any {
        // The cast throws ClassCastException for any other type, and parameters is smart-cast to
        // JSONObject afterwards.
        parameters as JSONObject

        val weeklyInfoJson = parameters.optString("sollazoMapping")
        // entries whose key is not a number or whose value is missing are skipped
        val weeklyMapping = JSONObject(weeklyInfoJson).let { weeklyMappingJson ->
            weeklyMappingJson.keys().asSequence().mapNotNull { key ->
                runCatching {
                    key.toInt() to weeklyMappingJson.getString(key)
                }.getOrNull()
            }.toMap()
        }

        return weeklyMapping
    }

}
