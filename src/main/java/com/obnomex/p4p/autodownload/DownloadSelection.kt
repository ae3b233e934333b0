package com.obnomex.p4p.autodownload

import app.groups.Issue
import com.obnomex.p4p.core.App
import org.json.JSONArray
import org.json.JSONObject

open class DownloadSelection(private val json: JSONObject?, val autoDownload: Boolean = true) {


    /**
     * Entries that are not ints are logged and skipped, so one bad entry never drops the whole
     * list. The result may be empty.
     */
    private fun parseIds(array: JSONArray): List<Int> {
        val ids = ArrayList<Int>()
        for (i in 0 until array.length()) {
            try {
                ids.add(array.getInt(i))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        return ids
    }


    /**
     * Collects all documents, that should be downloaded.
     * For some pdf places only the latest issue will be downloaded, rather the a specific document id
     *
     * @return latest ids to be downnloaded
     */
    open fun collectLatestDocIds(): IntArray {
        // Keeps the explicit document ids first and in order. A place's latest issue that is
        // already listed is not added twice.
        val latest = LinkedHashSet<Int>()

        latest.addAll(getDocumentIds())

        val pdfPlacesIds = json?.optJSONObject("download")?.optJSONArray("pdfPlaceIds")
                ?.let { parseIds(it) }
                ?: emptyList()

        for (placeId in pdfPlacesIds) {
            // An unknown place, a place without a latest issue, or a missing app context adds
            // nothing.
            val latestIssue: Issue? = App.instance()?.currentAppContext?.pageConfig?.getGroup(placeId)?.currentIssue
            latestIssue?.let {
                latest.add(it.id)
            }
        }


        return latest.toIntArray()
    }

    open fun getDocumentIds(): List<Int> {
        return json?.optJSONObject("download")?.optJSONArray("pdfDocumentIds")?.let { parseIds(it) } ?: emptyList()
    }


}
