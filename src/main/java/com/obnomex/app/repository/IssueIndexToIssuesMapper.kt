/*
 * Turns a selected id into a LiveData that re-runs IssueByPageFinder on the view model's filtered
 * groups each time they change.
 */
package com.obnomex.app.repository

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import app.groups.Group

class IssueIndexToIssuesMapper(val issuesViewModel: IssuesViewModel) : Function<Int, LiveData<Group>> {

    override fun apply(input: Int): LiveData<Group> {
        return Transformations.map(
            issuesViewModel.groups,
            IssueByPageFinder(input)
        )
    }
}
