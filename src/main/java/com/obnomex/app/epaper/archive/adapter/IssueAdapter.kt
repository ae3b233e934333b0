/*
 * Supplies archive issue rows to a RecyclerView. onCreateViewHolder inflates the item layout and
 * wraps it in a holder that shares the adapter's EpaperViewModel. onBindViewHolder passes the list
 * item at the position to the holder's bindIssue. Each holder registers itself as the click
 * listener for its four action views and fills the name label from the issue's release date.
 */
package com.obnomex.app.epaper.archive.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import app.groups.Issue
import com.obnomex.app.base.BaseIssueViewHolder
import com.obnomex.app.base.IssueListAdapter
import com.obnomex.app.binding.ItemIssueArchiveBinding
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.EpaperViewModel
import com.obnomex.app.util.RecordDiffCallback
import net.netzindianer.lr.R

class IssueAdapter(private val interactor: EpaperViewModel) :
    IssueListAdapter<Issue, IssueAdapter.IssueViewHolder>(RecordDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        val binding = ItemIssueArchiveBinding.inflate(
            LayoutInflater.from(parent.context),
            parent, false
        )
        return IssueViewHolder(binding, interactor = interactor)
    }

    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
        val issue = getItem(position)
        holder.bindIssue(issue)
    }

    class IssueViewHolder(binding: ItemIssueArchiveBinding, interactor: EpaperViewModel) :
        BaseIssueViewHolder(binding.root, interactor) {
        /**
         * The holder supplies its own LifecycleRegistry, owned by the holder itself rather than by
         * the fragment.
         */
        override val lifecycleRegistry = LifecycleRegistry(this)

        init {
            binding.issueButton.setOnClickListener(this)
            binding.downloadButton.setOnClickListener(this)
            binding.updateButton.setOnClickListener(this)
            binding.deleteMarkImage.setOnClickListener(this)
            // Clips the delete-mark image's drawing to its outline shape.
            binding.deleteMarkImage.clipToOutline = true
        }

        override fun bindNameLabel(nameLabel: TextView, issue: Issue) {
            // The date uses day.month.four-digit-year order with leading zeros, and the result is
            // inserted into the issue_from string resource.
            nameLabel.text = getContext().getString(
                R.string.issue_from,
                DateUtils.formatDate(issue.releaseDate, "dd.MM.yyyy")
            )
        }
    }
}
