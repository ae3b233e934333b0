package com.obnomex.app.actions

import app.groups.Issue
import app.groups.IssueComparators
import app.issues.ObsoleteIssuesPolicy
import app.attrs.DateUtils
import com.obnomex.p4p.core.App
import java.util.Calendar
import java.util.Date

class ObsoleteIssueCleaner : ObsoleteIssuesPolicy() {

    init {
        // The auto-delete window is 14 days.
        setOldIssuesAutoDeleteDays(7 * 2)
        DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = true
    }

    /**
     * Lists accessible issues whose download status is 3 and whose date lies strictly before date
     * minus days; with days 14, an issue dated 15 days earlier is listed, one dated exactly 14
     * days earlier is not. Issues without a date are skipped.
     */
    override fun getObsoleteIssuesList(date: Date, days: Int): List<Issue?> {
        if (App.get().userIssuesManager?.userIssuesModel == null) return emptyList<Issue>()
        val allIssues: Iterable<Issue> =
            App.get().userIssuesManager.userIssuesModel.listAccessibleIssues(IssueComparators.byTitle)
        val instance: Calendar = DateUtils.getCalendar()
        instance.time = date
        instance.add(Calendar.DATE, -days)
        val before = instance.time
        return allIssues
            .filter {
                it.download?.status == 3
                        && (it.date != null && it.date!!
                    .before(before))
            }
    }
}
