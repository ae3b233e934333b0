/*
 * Keeps, in input order, each group that has issues and whose short name is not "FAKE-ONLINE".
 */
package com.obnomex.app.repository

import androidx.arch.core.util.Function
import app.groups.Group

class AvailableIssuesFilter : Function<List<Group>, List<Group>> {

    override fun apply(input: List<Group>): List<Group> {
        val availableGroups = mutableListOf<Group>()
        input.forEach { group ->
            if (group.issues.isNotEmpty() && group.shortName != "FAKE-ONLINE") {
                availableGroups.add(group)
            }
        }
        // Always a fresh list, empty when no group passes.
        return availableGroups
    }
}
