/*
 * Turns a selected page into a LiveData that applies IssueByPageIndexFinder to the view model's
 * parameterGroups on each change.
 */
package com.obnomex.app.repository

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import app.groups.Group

class PageIndexToIssuesMapper(val issuesViewModel: IssuesViewModel) : Function<Int, LiveData<Group>> {

    /**
     * parameterGroups is read only when this runs, so the mapper can be built before that property
     * is initialized.
     */
    override fun apply(input: Int): LiveData<Group> {
        return Transformations.map(
            issuesViewModel.parameterGroups,
            IssueByPageIndexFinder(input)
        )
    }
}
