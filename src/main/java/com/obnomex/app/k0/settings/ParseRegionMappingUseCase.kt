/*
 * Turns the "onlineNewRegions" JSON string in the settings into a map from integer region key to
 * string.
 */
package com.obnomex.app.k0.settings

import com.obnomex.app.usecases.base.CoroutineUseCase
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

class ParseRegionMappingUseCase(defaultDispatcher: CoroutineDispatcher) :
        CoroutineUseCase<JSONObject, Map<Int, String>>(defaultDispatcher) {


    override suspend fun execute(parameters: JSONObject): Map<Int, String> {
        // A missing or malformed value makes this constructor throw outside the per-key try, so
        // the exception leaves execute.
        val regionMapping = JSONObject(parameters.optString("onlineNewRegions"))
        val map = mutableMapOf<Int, String>()
        regionMapping.keys().forEach {
            // Keys that are not integers fail toInt and are skipped. For example,
            // {"12":"North","x":"South"} yields {12=North}.
            try {
                map[it.toInt()] = regionMapping.getString(it)
            } catch(t: Throwable) {
                val writer = StringWriter()
                val printWriter = PrintWriter(writer)
                t.printStackTrace(printWriter)
                printWriter.flush()
                val exceptionAsString = writer.toString()
            }
        }
        return map
    }
}
