/*
 * Same lookup as IssueByPageFinder: the first group with id equal to page, else the last; empty
 * input throws.
 */
package com.obnomex.app.repository

import androidx.arch.core.util.Function
import app.groups.Group

class IssueByPageIndexFinder(val page: Int) : Function<List<Group>, Group> {
    override fun apply(input: List<Group>): Group {
        return input.firstOrNull { it.id == page } ?: input.last()
    }
}
