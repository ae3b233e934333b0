/*
 * Decides whether an issue or group may be opened by checking, in order, special document access,
 * group access from stored access items, issues the user already holds, and external abos, with
 * the first match winning. Item validity is judged at the server time, or at the truncated date
 * when no server time is known. Group access needs at least one matching item, and when
 * server-side payment verification is on, at least one of those must be synced. The ePaper and
 * online flags come from the abo items still active, and synced items reach the base handler only
 * if they are active abos.
 */
package com.obnomex.app.actions

import com.obnomex.app.NPGApp
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.p4p.core.App
import app.access.AccessItem
import app.access.PayLibAccessManager as AccessManager
import app.access.AccessStore as AccessModel
import app.access.AccessUtil
import app.groups.Issue
import java.util.Date

typealias SubscriptionAccess = AppAccessManager

class AppAccessManager : AccessManager() {

    /**
     * Keeps only the items of the given group; a null date accepts every one of them, otherwise
     * hasDate decides.
     */
    private fun getAccessItems(accessModel: AccessModel, groupId: Int, date: Date?): List<AccessItem> {
        val list = ArrayList<AccessItem>()
        for (ai in accessModel.items) {
            if (ai.groupId == groupId) {
                if (date == null) {
                    list.add(ai)
                    continue
                }
                if (hasDate(ai, date)) {
                    list.add(ai)
                }
            }
        }
        return list
    }

    // print abos never grant access by date
    private fun hasDate(ai: AccessItem, date: Date): Boolean {
        if (ai.type == AccessItem.AccessType.PRINT_ABO) {
            AccessUtil.hasAccess(ai)
            return false
        }
        // An item without an end date counts as open-ended; before is strict, so an item ending
        // exactly at the date does not count.
        return ai.endDate == null || date.before(ai.endDate)
    }

    // null when the group is unknown
    private fun isOnlineOnlyGroup(groupId: Int): Boolean? {
        // The safe-call chain yields null when the app, its context, the page config or the group
        // is missing, so callers must tell null apart from false.
        val group = App.get()?.currentAppContext?.pageConfig?.getGroup(groupId) ?: return null
        return group.shortName == "FAKE-ONLINE"
    }

    fun getAboAccessItems(): List<AccessItem> {
        val date = App.get().serverTime ?: App.get().truncatedDate
        // A missing access model gives an empty list rather than null.
        return accessModel?.items?.filter { it.isAbo && date.before(it.endDate) } ?: emptyList()
    }

    override fun hasDocAccess(issue: Issue): Boolean {
        if (hasSpecDocAccess(issue)) {
            return true
        }
        if (hasGroupAccess(issue.groupId, issue.date)) {
            return true
        }
        val userIssuesModel = App.get().userIssuesManager.userIssuesModel
        if (userIssuesModel != null && userIssuesModel.getIssue(issue.id) != null) {
            return true
        }
        return hasExternalAboAccess(issue)
    }

    fun hasEpaperAccess(): Boolean {
        // Groups that cannot be resolved return null and so are not counted, the same as groups
        // with the short name FAKE-ONLINE.
        return getAboAccessItems().any { isOnlineOnlyGroup(it.groupId) == false }
    }

    override fun hasGroupAccess(groupId: Int, date: Date?): Boolean {
        if (hasSpecGroupAccess(groupId)) {
            return true
        }
        val accessModel = getAccessModel()
        if (accessModel != null) {
            // The date passed here is never null, so hasDate always filters these items.
            val accessItems = getAccessItems(accessModel, groupId, App.get().serverTime ?: App.get().truncatedDate)
            if (accessItems.isNotEmpty()) {
                // Without server-side verification any matching item is enough; with it, only an
                // item marked isSync grants access.
                if (!usesServerSidePaymentsVerification()) {
                    return true
                }
                if (accessItems.any { it.isSync }) {
                    return true
                }
            }
        }
        return false
    }

    fun hasOnlineAccess(): Boolean {
        return getAboAccessItems().isNotEmpty()
    }

    override fun loadExternalAbos() {
        val app = App.get() as NPGApp
        val ssoService = app.bookmarkRepositoryProvider.get()
        val plenigoService = app.bookmarkCloudProvider.get()
        addExternalAbo(ExternalAboSession(ssoService, plenigoService))
    }

    override fun onNewAccessItemSynchronizedWithP4P(ai: AccessItem, previous: AccessItem?) {
        // Items that are not abos, or are not active at the current date, are dropped without
        // reaching the base class.
        if (ai.isAbo && ai.isActiveOn(App.get().serverTime ?: App.get().truncatedDate)) {
            super.onNewAccessItemSynchronizedWithP4P(ai, previous)
        }
    }
}
