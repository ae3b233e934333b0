/*
 * Removes issues from the user's issue model by id, then asks the model's builder to refresh.
 * invoke collects the ids of accessible issues whose type equals the first value of
 * observeIssuesType. It passes them through execute to remove and wraps the outcome in a Result.
 */
package com.obnomex.app.usecases.issue

import app.userissues.UserIssuesManager
import app.userissues.UserIssuesModel
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class RemoveIssuesUseCase(private val preferenceStorage: AppSettingsService,
                          private val userIssuesPolicy: UserIssuesManager,private val ioDispatcher: CoroutineDispatcher,
                          private val defaultDispatcher: CoroutineDispatcher) :
    CoroutineUseCase<IntArray, Unit>(defaultDispatcher) {


    private fun getUserIssuesModel(): UserIssuesModel? {
        return userIssuesPolicy.getUserIssuesModel()

    }

    private suspend fun remove(parameters: IntArray) {



        // With no model there is no builder, so the method returns without removing anything or
        // refreshing.
        val ib = getUserIssuesModel()?.toBuilder() ?: return
        // The model is read a second time; if that read is null, only the builder from the first
        // read is refreshed.
        val issuesModel = getUserIssuesModel() ?: run {

            ib.refreshAsync(true);
            return
        }
        // Matching runs over accessible issues, not over the given ids, so unknown ids are skipped
        // and repeated ids remove once: ids [3, 3, 7] with accessible ids 3 and 5 remove only 3.
        val removeIssues = issuesModel.listAccessibleIssues(null)
            .filter { parameters.contains(it.id) }

        removeIssues.forEach {
            // Each removal gets its own switch to ioDispatcher, so issues are removed one after
            // another in list order.
            withContext(ioDispatcher){
                ib.removeIssue(it.id)
                it.download.size

            }
        }

        // The refresh is requested once, after every removal has finished.
        ib.refreshAsync(true);

    }

    override suspend fun execute(parameters: IntArray) {
        remove(parameters);
    }

    public suspend fun invoke(): Result<Unit> {

        // Any exception thrown inside, including from execute, is returned as Result.Error instead
        // of being thrown.
        return try {
            withContext(defaultDispatcher) {


                // Removes every accessible issue whose language matches the first value emitted by
                // observeIssuesType.
                preferenceStorage.observeIssuesType().first().let { language ->
                    getUserIssuesModel()?.let {
                        // When the model is null this block is skipped and the call still ends in
                        // Result.Success.
                        val removeIssues = it.listAccessibleIssues(null)
                            .filter { issue -> issue.type == language }
                            .map { it.id }.toIntArray()
                        execute(removeIssues)
                    }
                    // only the first emitted language is handled
                }

                Result.Success(Unit)
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
}
