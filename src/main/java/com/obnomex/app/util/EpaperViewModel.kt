/*
 * Declares what a view model provides to e-paper screens: delete mode, selected issue ids, issue
 * selection and page download status.
 */
package com.obnomex.app.util

import androidx.lifecycle.LiveData
import app.groups.Issue
import com.bumptech.glide.RequestManager

interface EpaperViewModel {

    val imageLoader: RequestManager

    val deleteModeState: LiveData<Boolean>

    val selectedIssueIds: LiveData<List<Int>>

    fun selectEdition(edition: Issue)

    fun getEditionPages(edition: Issue): LiveData<DownloadStatus>

}
