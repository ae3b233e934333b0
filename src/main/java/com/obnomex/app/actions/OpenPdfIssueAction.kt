/*
 * Opens the issue reader built by the policy after adding an ads region target extra, then starts
 * it on the main thread, for a result unless requestCode is -1.
 */
package com.obnomex.app.actions

import app.groups.Issue
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opens the pdf reader for an issue; to open a single article use [OpenPdfArticleAction].
 */
class OpenPdfIssueAction(
    private val policy: IssueActionPolicy,
    private val activity: P4PBaseActivity,
    private val issue: Issue,
    private val articleIndex: Int,
    private val useCache: Boolean,
    private val requestCode: Int
) {
    suspend operator fun invoke() {
        val readerRequest = policy.createPdfReader(activity, issue, articleIndex, useCache) ?: return
        readerRequest.intent.apply {

            var addsRegionTarget: String = ""
            try {
                // adsTargetingReg holds a JSON object keyed by the issue's group id; a missing
                // setting, invalid JSON or absent key leaves the extra empty.
                addsRegionTarget = JSONObject(App.get()?.currentAppContext?.settings?.parameters?.optString("adsTargetingReg") ?: "").getString(issue.groupId.toString())
            } catch (ignore: Throwable) {
            }
            putExtra("addsRegionTarget", addsRegionTarget)
        }

        withContext(Dispatchers.Main) {
            // -1 means no result is expected.
            if (requestCode != -1) {
                readerRequest.openForResult(activity, requestCode)
            } else {
                readerRequest.open()
            }
        }
    }
}
