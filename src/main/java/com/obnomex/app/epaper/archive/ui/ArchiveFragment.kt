/*
 * Shows the archive of downloaded issues. onCreateView inflates the binding, wires the click
 * listeners, attaches the adapter and records the app bar children's scroll flags. onViewCreated
 * then observes ArchiveViewModel data to restyle the type buttons, submit issues and toggle the
 * delete-mode controls. Clicks either open dialogs or call view-model methods. The binding exists
 * only between onCreateView and onDestroyView, and the handlers assume it is set.
 */
package com.obnomex.app.epaper.archive.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.viewModels
import app.groups.Issue
import com.google.android.material.appbar.AppBarLayout
import com.obnomex.app.binding.ArchiveFragmentBinding
import com.obnomex.app.epaper.archive.ArchiveViewModel
import com.obnomex.app.epaper.archive.adapter.IssueAdapter
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

class ArchiveFragment : Hilt_ArchiveBaseFragment(), View.OnClickListener {
    internal val viewModel: ArchiveViewModel by viewModels()
    /**
     * Set in onCreateView and cleared in onDestroyView; every !! access throws if it runs outside
     * that window.
     */
    private var binding: ArchiveFragmentBinding? = null

    /**
     * Created lazily on first use and not cleared in onDestroyView, so the same adapter is
     * reattached when the view is recreated.
     */
    private val issueAdapter: IssueAdapter by lazy { IssueAdapter(viewModel) }
    /**
     * Maps each app bar child to the scroll flags it had when the view was created; updateIssues
     * uses it to restore those flags.
     */
    private val appBarScrollFlags = linkedMapOf<View, Int>()

    private fun setupDeleteMode(isDeleteMode: Boolean) {
        // INVISIBLE keeps the delete-mode button's layout space in delete mode, while the remove
        // and cancel buttons collapse with GONE outside it.
        binding!!.deleteModeButton.visibility = if (isDeleteMode) View.INVISIBLE else View.VISIBLE
        binding!!.removeButton.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
        binding!!.cancelButton.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
    }

    private fun setupFor(type: String?) {
        styleTypeButton(binding!!.issueTypeButtons.pdfButton, "pdf", type)
        styleTypeButton(binding!!.issueTypeButtons.htmlButton, "html", type)
    }

    private fun setupWith(issues: List<Issue>) {
        updateIssues(issues)
    }

    private fun styleTypeButton(button: TextView, type: String, selectedType: String?) {
        // The selected type is bold and not clickable. A null selectedType matches neither "pdf"
        // nor "html", so both buttons stay clickable with the normal style.
        button.isClickable = selectedType != type
        val style = if(selectedType == type) R.style.Home_IssueSelector_Button_TextAppearance_Bold else R.style.Home_IssueSelector_Button_TextAppearance
        button.setTextAppearance(style)
    }

    private fun updateIssues(issues: List<Issue>) {
        issueAdapter.submitList(issues)
        // An empty list disables the delete-mode button and shows the empty-list info instead.
        binding!!.deleteModeButton.isEnabled = !issues.isEmpty()
        binding!!.emptyListInfo.visibility =
            if (issues.isEmpty()) View.VISIBLE else View.GONE
        // App bar children only scroll away while there are issues to show
        val shouldScroll = !issues.isEmpty()
        for (child in binding!!.appBarLayout.children) {
            // Only children recorded in onCreateView are changed; others keep their current flags.
            if (appBarScrollFlags.containsKey(child)) {
                // With issues, a child gets back its recorded flags; with an empty list it gets 0,
                // so the app bar does not scroll away.
                val scrollFlags = if (shouldScroll) appBarScrollFlags[child]!! else DEFAULT_SCROLL_FLAGS
                val layoutParams = child.layoutParams as? AppBarLayout.LayoutParams
                if (layoutParams != null) {
                    layoutParams.scrollFlags = scrollFlags
                    // Reassigning the layout params makes the view request a new layout, so the
                    // changed flags take effect.
                    child.layoutParams = layoutParams
                }
            }
        }
    }

    override fun onClick(clickedView: View?) {
        when {
            // Each branch compares the clicked view by reference with a bound view; any other view
            // falls through and nothing happens.
            clickedView == binding!!.deleteModeButton -> {
                val dialog = DeleteModeDialog()
                dialog.show(childFragmentManager, "DeleteModeDialogFragment")
            }
            clickedView == binding!!.settingsButton -> {
                val dialog = SettingsDialog()
                dialog.show(childFragmentManager, "SettingsDialogFragment")
            }
            clickedView == binding!!.cancelButton -> {
                viewModel.clearDeleteMode()
            }
            clickedView == binding!!.removeButton -> {
                val builder = App.getInstance().dialogFactory.createFromResource(R.string.remove_description)
                builder.setTitle(R.string.remove_title)
                // Confirming runs RemoveConfirmAction for this fragment; the null negative
                // listener only dismisses the dialog.
                builder.setPositiveButton(R.string.remove, RemoveConfirmAction(this))
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
            clickedView == binding!!.issueTypeButtons.pdfButton -> {
                viewModel.showPdfIssues()
            }
            clickedView == binding!!.issueTypeButtons.htmlButton -> {
                viewModel.showHtmlIssues()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ArchiveFragmentBinding.inflate(inflater, container, false)
        binding!!.deleteModeButton.setOnClickListener(this)

        binding!!.settingsButton.setOnClickListener(this)

        binding!!.cancelButton.setOnClickListener(this)

        binding!!.removeButton.setOnClickListener(this)

        binding!!.issueTypeButtons.pdfButton.setOnClickListener(this)

        binding!!.issueTypeButtons.htmlButton.setOnClickListener(this)

        binding!!.issuesList.adapter = issueAdapter

        // Remember the original scroll flags of the app bar children
        for (child in binding!!.appBarLayout.children) {
            val layoutParams = child.layoutParams as? AppBarLayout.LayoutParams
            // Children without AppBarLayout.LayoutParams get -1 and are skipped by the check
            // below.
            val scrollFlags = layoutParams?.scrollFlags ?: -1
            if (scrollFlags >= 0) {
                appBarScrollFlags[child] = scrollFlags
            }
        }

        // Starting with an empty list shows the empty-list info and zeroes the scroll flags until
        // downloadedIssues delivers its first value.
        updateIssues(emptyList())

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The keys are views of the destroyed hierarchy, so the map is emptied and then refilled
        // on the next onCreateView.
        appBarScrollFlags.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All observers are tied to viewLifecycleOwner, so they stop before onDestroyView nulls
        // the binding.
        viewModel.issuesType.observe(
            viewLifecycleOwner, ::setupFor
        )
        viewModel.downloadedIssues.observe(
            viewLifecycleOwner, ::setupWith
        )
        viewModel.deleteMode.observe(
            viewLifecycleOwner, ::setupDeleteMode
        )

        viewModel.selectedIssues.observe(
            viewLifecycleOwner
        ) { v -> binding!!.removeButton.isEnabled = !v!!.isEmpty() }
    }

    companion object {
        const val DEFAULT_SCROLL_FLAGS = 0
    }
}
