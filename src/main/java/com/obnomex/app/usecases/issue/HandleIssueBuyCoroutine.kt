/*
 * Opens the subscription offer for an issue from the current activity and always reports handled.
 */
package com.obnomex.app.usecases.issue

import app.groups.Issue
import com.obnomex.p4p.core.App

internal fun HandleIssueClickUseCase.buy(issue: Issue): Boolean {
    issueActionPolicy.openAbo(App.get().currentActivity, issue, null, this, null)
    return true
}
