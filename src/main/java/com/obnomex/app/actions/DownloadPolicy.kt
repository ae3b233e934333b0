/*
 * Extends the auto-download selection so that, besides the ids the base selection picks, the
 * newest issue of the saved issue type in the saved region is added. Both preferences are read
 * synchronously by blocking on the first value of each flow. When no region is saved, the
 * alphabetically first group that has issues (excluding "FAKE-ONLINE") stands in for it.
 */
package com.obnomex.app.actions

import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.p4p.autodownload.DownloadSelection
import com.obnomex.p4p.core.App
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import app.download.policy.AutoDownloadEnabledPolicy

class DownloadPolicy(private val preferenceStorage: AppSettingsService) : AutoDownloadEnabledPolicy() {

    companion object {
        private const val DBG = false
    }

    override fun getAutoDownloadAction(issues: JSONObject?): DownloadSelection {
        return AutoDownloadAction(issues)
    }

    inner class AutoDownloadAction(issues: JSONObject?) : DownloadSelection(issues) {
        override fun getDocumentIds(): List<Int> {
            val retVal = mutableListOf<Int>()
            retVal.addAll(super.getDocumentIds())
            // Without a current app context, only the base ids are returned.
            val appState = App.getInstance().currentAppContext ?: return retVal

            // runBlocking blocks the calling thread until both preference flows emit once, because
            // getDocumentIds must return synchronously.
            runBlocking {
                log("getIssueIds | runBlocking")
                val issuesType = preferenceStorage.observeIssuesType().first()
                log("getIssueIds | got issuesType: $issuesType")

                var regionId = preferenceStorage.observeSavedRegionId().first()
                log("getIssueIds | got regionId: $regionId")

                // -1 marks no saved region; for groups named "B" and "A" that both have issues,
                // "A"'s id is chosen, and with no such group it stays -1.
                if (regionId == -1) {
                    regionId = appState.pageConfig.groups.filter {
                        it.issues.isNotEmpty() && it.shortName != "FAKE-ONLINE" // ignore online here
                    }.minByOrNull { it.name }?.id ?: -1
                }

                // An unknown region leaves only the base ids in the result.
                val group = appState.pageConfig?.getGroup(regionId) ?: return@runBlocking
                val latest = group.issues?.filter { it.type == issuesType }?.maxByOrNull { it.releaseDate }
                if (latest != null) {
                    log("getIssueIds | found latest group issue: $latest")
                    // The latest issue is skipped only when its download status is 3 and it has no
                    // path.
                    if (!(latest.download?.status == 3 && latest.path == null)) {
                        retVal.add(latest.id)
                    }
                }
            }
            return retVal
        }
    }

    private fun log(msg: String) {
        // Intentionally empty: debug logging is disabled
    }
}
