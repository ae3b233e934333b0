/*
 * Customizes how issues are bought, downloaded and opened. Buying posts a navigation event to the
 * buy screen, and downloading records a tracking event before deferring to the base class. Opening
 * dispatches on format: HTML issues navigate to the HTML activity, with page-by-page download data
 * when allowed. PDF issues first tell the media service to switch document, then run an article or
 * whole-issue open action. Both branches return true at once while their work continues in
 * externalScope, and issues with neither format fall back to the base behaviour.
 */
package com.obnomex.app.actions

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.p4p.tmgs.TmgsContentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R
import app.issueopen.IssueOpener
import app.groups.AboProduct
import app.groups.Issue

class IssueActionPolicy(private val context: Context, private val appNavigator: AppEventManager, private val externalScope: CoroutineScope, private val trackingManager: AnalyticsTracker2) : IssueOpener() {
    override fun openAbo(activity: P4PBaseActivity, prod: Issue, product: AboProduct?, extra1: Any, extra2: Any?): Boolean {
        // The buy destination receives the issue id under "issue_id"; returning true reports the
        // request as handled.
        val bundle = bundleOf("issue_id" to prod.id)
        appNavigator.postEvent(
            ConsumableEvent.ConsumableValue(
                R.id.action_global_fragment_buy,
                bundle
            )
        )
        return true
    }

    override fun downloadIssue(
        prod: Issue, frag: Any
    ): Boolean {
        prod.download?.size
        // Tracking runs before the base download, so it is recorded whatever the base call
        // returns.
        trackingManager.trackIssueDownload(prod)
        return super.downloadIssue(prod, frag)
    }

    override fun openIssueWithPage(
        activity: P4PBaseActivity,
        prod: Issue,
        openPage: Int,
        openReversed: Boolean,
        frag: Any,
        bundle: Any?,
        initialMenuLevel: Int
    ): Boolean {
        // This runs for every open, before any format branch is taken.
        trackingManager.updateEpaperEntity(prod.id, 0, "")
        // HTML wins over PDF when an issue has both.
        if (prod.hasHtml) {

            externalScope.launch {

                // When the bundle is not a TmgsContentItem, articleId is null and the whole issue
                // opens.
                val contentItem = bundle as? TmgsContentItem

                withContext(Dispatchers.Default) {

                    // open HTML Activity
                    val intentPathMap = bundleOf(
                        "issueId" to prod.id,
                        "groupId" to prod.groupId,
                        "articleId" to contentItem?.articleId
                    )
                    // `and` does not short-circuit, so all three conditions are evaluated; the PPD
                    // extras are added only when all are true.
                    val showPPd = prod.hasPpd and prod.group.groupProperties.isPageByPageHtmlDownload and App.getInstance().networkPolicy.isConnected

                    if (showPPd) {
                        intentPathMap.apply {
                            putString("ppdUrlTemplate", prod.ppdUrlTemplate)
                            putBoolean("ppdSecureDownload", App.getInstance().downloadPolicy.isSecureDownload)
                            // The Akamai template is added only when the issue has one.
                            if (prod.hasAkamaiUrlTemplate())
                                putString("ppdAkamaiUrlTemplate", prod.getAkamaiUrlTemplate())
                        }
                    }
                    appNavigator.postEvent(
                        ConsumableEvent.ConsumableValue(
                            R.id.action_global_html_activity,
                            intentPathMap
                        )
                    )
                }
            }
            return true
        }

        if (prod.hasPdf) {

            if (prod.hasPdf) {
                // The service is told to switch to this document and unload its player before the
                // PDF opens.
                val audioServiceIntent = Intent(context, NPGMediaBrowserService::class.java)
                audioServiceIntent.action = "net.netzindianer.lr.p4pmediabrowser.action.UPDATE_DOCUMENT"
                audioServiceIntent.putExtra("documentId", prod.id)
                audioServiceIntent.putExtra("unloadPlayer", true)
                context.startService(audioServiceIntent)
            }

            externalScope.launch {


                // A TmgsContentItem bundle opens that article; otherwise the whole issue opens at
                // initialMenuLevel.
                if (bundle is TmgsContentItem) {
                    withContext(Dispatchers.Default) {
                        OpenPdfArticleAction(this@IssueActionPolicy, activity, prod, openPage, openReversed, bundle)()
                    }
                } else {
                    withContext(Dispatchers.Default) {
                        OpenPdfIssueAction(
                            this@IssueActionPolicy, activity, prod, openPage, openReversed, initialMenuLevel
                        )()
                    }
                }
            }
            // This returns before the open action has run.
            return true
        }

        // Issues with neither HTML nor PDF use the base opener.
        return super.openIssueWithPage(
            activity, prod, openPage, openReversed, frag, bundle, initialMenuLevel
        )
    }


}
