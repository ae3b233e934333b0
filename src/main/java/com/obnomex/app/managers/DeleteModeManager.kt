/*
 * Tracks the issue ids selected for deletion and a delete-mode flag, and exposes both as LiveData,
 * with the selected set mapped into a list. The removal methods launch the use case in the
 * external scope and at once reset delete mode and republish the selection, without waiting for
 * removal to finish. The LiveData values are assigned with setValue, so these calls must run on
 * the main thread.
 */
package com.obnomex.app.managers

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.groups.Issue
import com.obnomex.app.usecases.issue.RemoveIssuesUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteModeManager(
    private val removeIssuesUseCase: RemoveIssuesUseCase,
    private val externalScope: CoroutineScope,
) {
    private val selectedIds: MutableSet<Int> = mutableSetOf()
    private val selectedIdsState: MutableLiveData<Set<Int>> = MutableLiveData(selectedIds)
    private val selectedIdsLive: LiveData<List<Int>> = Transformations.map(selectedIdsState, SetToListMapper())

    private val deleteMode = MutableLiveData(false)

    fun getDeleteModeLive(): LiveData<Boolean> = deleteMode

    fun getSelectedIdsLive(): LiveData<List<Int>> = selectedIdsLive

    fun toggleIssue(issue: Issue) {
        // add returns false for an id already present, so a second toggle of the same issue
        // removes it.
        if (!selectedIds.add(issue.id)) {
            selectedIds.remove(issue.id)
        }
        // The same set instance is assigned again, which still notifies observers and reruns the
        // list mapping.
        selectedIdsState.value = selectedIds
    }

    fun removeAll() {
        externalScope.launch {
            removeIssuesUseCase.invoke()
        }
        refreshState()
    }

    fun removeSelected() {
        externalScope.launch {
            removeIssuesUseCase(selectedIds.toIntArray())
        }
        refreshState()
    }

    fun setDeleteMode(enabled: Boolean) {
        deleteMode.value = enabled
    }

    fun clearSelection() {
        selectedIds.clear()
        refreshState()
    }

    private fun refreshState() {
        deleteMode.value = false
        selectedIdsState.value = selectedIds
    }

    private class SetToListMapper : Function<Set<Int>, List<Int>> {
        override fun apply(input: Set<Int>): List<Int> {
            return input.toList()
        }
    }
}
