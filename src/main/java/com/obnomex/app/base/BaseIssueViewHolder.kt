/*
 * Binds one issue item in a list. bindIssue stores the issue, loads its cover image and sets its
 * name. The holder's lifecycle then drives live updates. When the adapter attaches the view,
 * markAttached observes three sources: the view model's delete-mode flag paired with the issue's
 * download status, the download progress, and the set of selected ids. Each emission redraws the
 * buttons, progress bar, evening label and delete mark through updateViews and setProgress.
 * onDetached removes those observers again, and bindIssue must run before the view is attached
 * because markAttached reads issue.
 */
package com.obnomex.app.base

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.DownloadStatus
import com.obnomex.app.util.EpaperViewModel
import kotlinx.coroutines.Dispatchers
import app.groups.Issue
import net.netzindianer.lr.R
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * Every view lookup is nullable, so a layout lacking a given id simply skips the matching update.
 */
abstract class BaseIssueViewHolder(itemView: View, private val interactor: EpaperViewModel) : LifecycleViewHolder(itemView), View.OnClickListener {
    private val context: Context = itemView.context
    private val cover: ImageView? = itemView.findViewById(R.id.issue_cover)
    private val nameLabel: TextView? = itemView.findViewById(R.id.issue_nameLabel)
    private val downloadButton: View? = itemView.findViewById(R.id.issue_downloadButton)
    private val updateButton: View? = itemView.findViewById(R.id.issue_updateButton)
    private val deleteMark: View? = itemView.findViewById(R.id.issue_deleteMark)

    private val progressOverlay: View? = itemView.findViewById(R.id.issue_progressOverlay)
    private val progressBar: LinearProgressIndicator? = itemView.findViewById(R.id.issue_downloadProgress)

    private val eveningLabel: View? = itemView.findViewById(R.id.issue_eveningLabel)

    /**
     * Set only by bindIssue; reading issue before then throws, which hasIssue guards against.
     */
    private lateinit var _issue: Issue

    val issue: Issue
        get() = _issue

    /**
     * Kept so unobserveAll can remove the observers that markAttached registers.
     */
    private var stateData: LiveData<Pair<DownloadStatus, Boolean>>? = null
    private var progressData: LiveData<Int>? = null

    fun getContext(): Context = context

    @CallSuper
    open fun bindIssue(issue: Issue) {
        this._issue = issue

        cover?.let {
            // The cover is activated only for issues already downloaded.
            it.isActivated = issue.isDownloaded

            val remoteImage = issue.getImageUrl(true)

            // Images rendered from local PDFs are not cached on disk
            val diskCacheStrategy: DiskCacheStrategy = if (remoteImage.startsWith("pdf://"))
                DiskCacheStrategy.NONE
            else
                DiskCacheStrategy.ALL

            // The version signature makes a changed issue version reload the image even when the
            // URL is unchanged.
            interactor.imageLoader
                    .load(remoteImage)
                    .signature(ObjectKey(issue.version))
                    .diskCacheStrategy(diskCacheStrategy)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
        }

        nameLabel?.let { bindNameLabel(it, issue) }
    }

    open fun bindNameLabel(nameLabel: TextView, issue: Issue) {
        nameLabel.text = issue.name
    }

    /**
     * While inDeleteMode, the download and progress controls are hidden and the delete mark is shown
     * instead.
     */
    open fun updateViews(state: DownloadStatus, inDeleteMode: Boolean) {
        downloadButton?.visibility = if (!inDeleteMode && state == DownloadStatus.DOWNLOADABLE) VISIBLE else GONE
        updateButton?.visibility = if (!inDeleteMode && state == DownloadStatus.UPDATE_AVAILABLE) VISIBLE else GONE

        val showDownloadProgress = state == DownloadStatus.DOWNLOADING || state == DownloadStatus.DOWNLOAD_QUEUED
        progressOverlay?.visibility = if (!inDeleteMode && showDownloadProgress) VISIBLE else GONE
        progressBar?.visibility = if (!inDeleteMode && showDownloadProgress) VISIBLE else GONE

        eveningLabel?.let {
            // The label shows only for issues flagged eveningEdition that are dated tomorrow, or
            // dated today while the local hour is below 2. For example, a flagged issue dated
            // today shows it at 01:30 but not at 02:00. Otherwise it becomes INVISIBLE and keeps
            // its space.
            val hasEveningFlag = issue.getProperty("eveningEdition") == "true"
            val now = Date().run {
                return@run Calendar.getInstance().apply { time = this@run }
            }
            val hourOfDay = now[Calendar.HOUR_OF_DAY]
            val isCurrentDay = DateUtils.isSameDay(issue.date, now.time)
            val isNextDay =
                    DateUtils.isSameDay(issue.date,
                            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
            val showEveningIndicator =
                    hasEveningFlag && (isNextDay || (isCurrentDay && hourOfDay < 2))
            it.visibility =
                    if (showEveningIndicator) VISIBLE else INVISIBLE
        }

        // INVISIBLE rather than GONE keeps the mark's space in the layout when delete mode is off.
        deleteMark?.visibility = if (inDeleteMode) VISIBLE else INVISIBLE
    }

    /**
     * True once bindIssue has run; onClick ignores clicks before that.
     */
    protected fun hasIssue() = ::_issue.isInitialized

    override fun onClick(v: View) {
        if (hasIssue()) interactor.selectEdition(issue)
    }

    override fun markAttached() {
        // This super call must come first, since it moves the lifecycle to RESUMED. After an
        // earlier detach the owner is DESTROYED, and LiveData ignores observe calls from a
        // destroyed owner.
        super.markAttached()

        // Start data observations
        stateData =
                interactor.deleteModeState
                        .switchMap { inDeleteMode -> downloadStatus().map { Pair(it, inDeleteMode) } }
                        .apply { observe(this@BaseIssueViewHolder, Observer { updateViews(it.first, it.second) }) }

        // Each emission of the edition pages triggers one read of
        // issue.download.scaleProgress(100) on the IO dispatcher, and the result feeds
        // setProgress.
        progressData =
                interactor.getEditionPages(issue)
                        .switchMap { liveData(Dispatchers.IO) { emit(issue.download.scaleProgress(100)) } }
                        .apply { observe(this@BaseIssueViewHolder, Observer { setProgress(it) }) }

        // The delete mark is activated while this issue's id is among the selected ids.
        interactor.selectedIssueIds.observe(this, Observer {
            deleteMark?.isActivated = it.contains(issue.id)
        })
    }

    override fun onDetached() {
        super.onDetached()

        // Stop data observations
        unobserveAll()
    }

    protected fun unobserveAll() {
        // removeObservers(this) drops only observers tied to this holder, which matters for
        // selectedIssueIds, a view-model source shared with other holders.
        stateData?.removeObservers(this)
        progressData?.removeObservers(this)
        interactor.selectedIssueIds.removeObservers(this)
    }

    open fun setProgress(progress: Int) {
        // Only small steps animate. Moving from 40 to 65 animates, while a jump from 10 to 90
        // (difference 80) is set directly.
        progressBar?.setProgressCompat(progress, abs(progress - progressBar.progress) <= 30)
    }

    /**
     * This is the same edition-pages LiveData the progress observation uses, typed here as the
     * download status.
     */
    private fun downloadStatus(): LiveData<DownloadStatus> = interactor.getEditionPages(issue)
}
