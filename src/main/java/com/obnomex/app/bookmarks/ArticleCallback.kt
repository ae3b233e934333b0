/*
 * Handles taps on TMGS articles and supplies app-specific settings to the TMGS bookmark handler it
 * extends. The constructor installs a BookmarkManager as the bookmark store, built on the same
 * bookmarks manager and with this handler as its callback. A tap on an accessible article either
 * opens its issue or offers to download it. A tap on an inaccessible article leads to the
 * subscription screen. The remaining overrides return fixed values or read app-wide state from
 * App.get().
 */
package com.obnomex.app.bookmarks

import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.usecases.pdfarticle.AutoArticleOpenUseCase
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.BookmarkAction
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.p4p.core.P4PFragment
import com.obnomex.p4p.policies.network.NetworkPolicy
import com.obnomex.p4p.tmgs.TMGSBookmarkHandler
import com.obnomex.p4p.tmgs.TmgsContentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.groups.Group
import app.groups.Issue
import app.bookmarks.BookmarksManager
import net.netzindianer.lr.R

class ArticleCallback(
    private val issueActionPolicy: IssueActionPolicy,
    private val accessPolicy: SubscriptionAccess,
    internal val autoArticleOpenUseCase: AutoArticleOpenUseCase,
    private val externalScope: CoroutineScope,
    bookmarksPolicy: BookmarksManager
) :
    TMGSBookmarkHandler() {
    init {
        // The inherited store field is set once here; the BookmarkManager later reads appId and
        // ssoid back from this handler when it builds queries.
        this.mBookmarksIO = BookmarkManager(this, bookmarksPolicy)
    }

    /**
     * Re-read on every access, so calls use whichever activity is current at that moment rather
     * than at construction.
     */
    private val activity: P4PBaseActivity
        get() = App.get().currentActivity

    public override fun articleClicked(
        caller: P4PFragment,
        art: TmgsContentItem
    ): Boolean {
        if (isIssueAccessible(art.documentId)) {
            // A null download makes the safe call yield null, which falls to the empty branch, and
            // the method returns false. Statuses other than 3 and 0 are also ignored.
            when (art.issue.download?.status) {
                3 -> {
                    issueActionPolicy.openIssue(
                        activity,
                        art.issue,
                        -1,
                        false,
                        activity,
                        art
                    )
                    // Only this path reports the click as handled; the dialog path and the
                    // subscription path both fall through to false.
                    return true
                }

                0 -> {
                    val dialog = App.get().dialogFactory
                        .createFromResource(R.string.download_missing_issue)
                    // On confirm, the download is requested first and the auto-open use case is
                    // then launched on the injected scope without waiting for it, so execute
                    // returns at once.
                    dialog.setPositiveButton(R.string.download, object : BookmarkAction() {
                        override fun execute() {
                            val issue: Issue = art.issue
                            issueActionPolicy.downloadIssue(issue, caller)
                            externalScope.launch {
                                autoArticleOpenUseCase.invoke(art)
                            }
                        }
                    })
                    dialog.setNegativeButton(R.string.cancel, null)
                    dialog.show()
                }

                else -> {}
            }
        } else {
            // An article whose issue is not accessible leads to openAbo instead of opening or
            // downloading anything.
            issueActionPolicy.openAbo(
                activity,
                art.issue,
                null,
                caller,
                null
            )
        }

        return false
    }

    public override fun isThemenMonitorActive(): Boolean {
        return false
    }

    override fun genSearchableGroups(): List<Group> {
        val app = App.get()
        // Falls back to an empty list when the app, its context, its page config or its groups is
        // null.
        return app?.currentAppContext?.pageConfig?.groups ?: emptyList()
    }

    public override fun getSsoid(): String? {
        // Only an ExternalAboSession yields an id; any other abo type, or none, gives null.
        val abo = accessPolicy.firstValidExternalAbo
        if (abo is ExternalAboSession) {
            return abo.userInfo?.plenigoid
        }
        return null
    }

    public override fun getValidKeysForTMGSContent(): Array<String> {
        return arrayOf("ressort", "category")
    }

    public override fun noNetworkForTMGSAction(): Boolean {
        val pol: NetworkPolicy? = App.get()?.networkPolicy
        // With no network policy, the network is treated as available, so this returns false.
        return pol != null && !pol.isNetworkAvailable()
    }
}
