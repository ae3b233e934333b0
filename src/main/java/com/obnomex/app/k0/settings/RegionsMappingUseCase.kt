/*
 * Turns the JSON object stored as a string under "regionsMapping" into a Map of integer keys to
 * string values, running on the dispatcher given to the base use case.
 */
package com.obnomex.app.k0.settings

import com.obnomex.app.usecases.base.CoroutineUseCase
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject

class RegionsMappingUseCase(defaultDispatcher: CoroutineDispatcher) :
    CoroutineUseCase<Any, Any>(defaultDispatcher) {
    override suspend fun execute(parameters: Any): Any {
        parameters as JSONObject

        val regionsInfoJson = parameters.optString("regionsMapping")
        // entries whose key is not a number or whose value is missing are skipped
        val regionsMapping = JSONObject(regionsInfoJson).let { regionsMappingJson ->
            regionsMappingJson.keys().asSequence().mapNotNull { key ->
                runCatching {
                    // For example {"3":"north","x":"south"} yields {3=north}, because "x".toInt()
                    // throws and runCatching turns that into null.
                    key.toInt() to regionsMappingJson.getString(key)
                }.getOrNull()
            }.toMap()
        }

        return regionsMapping
    }

}
