/*
 * Shows one issue in an evening-issue row whose three buttons send their clicks to this holder.
 * The holder is marked attached only while it has an issue bound.
 */
package com.obnomex.app.epaper.home.ui

import androidx.lifecycle.LifecycleRegistry
import app.groups.Issue
import com.obnomex.app.base.BaseIssueViewHolder
import com.obnomex.app.binding.ItemIssueEveningBinding
import com.obnomex.app.util.EpaperViewModel

class IssueViewHolder(binding: ItemIssueEveningBinding,
                      interactor: EpaperViewModel,
                      override val lifecycleRegistry: LifecycleRegistry): BaseIssueViewHolder(
    binding.root,
    interactor) {

    init {
        binding.issueButton.setOnClickListener(this)
        binding.downloadButton.setOnClickListener(this)
        binding.updateButton.setOnClickListener(this)
    }

    /**
     * Attaching is skipped while no issue is bound.
     */
    override fun markAttached() {
        if (hasIssue()) {
            super.markAttached()
        }
    }

    /**
     * Rebinding first stops observing the previous issue, then marks the holder attached for the
     * new one.
     */
    override fun bindIssue(issue: Issue) {
        if (hasIssue()) {
            unobserveAll()
        }
        super.bindIssue(issue)
        markAttached()
    }
}
