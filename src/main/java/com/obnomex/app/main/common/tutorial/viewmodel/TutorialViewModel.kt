/*
 * Gives screens the tutorial for a section from HelloMessagesRepository as observable data, and
 * records through the same repository that a section's tutorial has been shown.
 */
package com.obnomex.app.main.common.tutorial.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.obnomex.app.repository.HelloMessagesRepository
import com.obnomex.app.util.Section
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job

@HiltViewModel
class TutorialViewModel @Inject constructor(
    private val helloMessagesRepository: HelloMessagesRepository
) : ViewModel() {

    fun loadTutorial(section: Section, loadMockData: Boolean): LiveData<File?> {
        return helloMessagesRepository.getTutorial(section, loadMockData)
    }

    /**
     * Returns the repository's Job unchanged, so a caller can join or cancel it.
     */
    fun markTutorialShown(section: Section): Job = helloMessagesRepository.setTutorialShown(section)
}
