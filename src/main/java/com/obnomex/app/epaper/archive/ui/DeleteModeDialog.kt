/*
 * Anchored popup on the archive screen offering two delete actions: turning on per-item delete
 * mode, or opening a confirmation dialog that selects everything. The binding lives from
 * onCreateDialog to onDestroyView, the view model is shared with the parent fragment, and any
 * button press closes the popup.
 */
package com.obnomex.app.epaper.archive.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.FragmentDialogDeleteModeBinding
import com.obnomex.app.epaper.archive.ArchiveViewModel
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

class DeleteModeDialog : Hilt_ArchiveListFragment(), View.OnClickListener {

    /**
     * Non-null only between onCreateDialog and onDestroyView; every binding!! use assumes that
     * window.
     */
    private var binding: FragmentDialogDeleteModeBinding? = null
    override val contentView: View by lazy { binding!!.root }
    override val config: AnimatedDialogConfig by lazy {
        AnimatedDialogConfig(
            horizontalGravity = Gravity.END,
            customWidth = resources.getDimensionPixelSize(R.dimen.delete_mode_dialog_width),
            verticalOffset = resources.getDimensionPixelSize(R.dimen.archive_vertical_margin)
        )
    }

    override val anchorViewId = R.id.delete_mode_button

    /**
     * Scoped to the parent fragment, so this popup, its parent and RemoveConfirmListener all use
     * one ArchiveViewModel.
     */
    internal val viewModel: ArchiveViewModel by viewModels(
        ownerProducer = ::requireParentFragment
    )

    override fun onClick(view: View) {
        when (view) {
            binding!!.selectForRemovalButton -> {
                viewModel.enableDeleteMode()
            }

            // Nothing is removed here: the confirmation's positive button calls selectAll through
            // RemoveConfirmListener, and cancel does nothing.
            binding!!.removeAllButton -> {
                App
                    .get()
                    .dialogFactory
                    .createFromResource(R.string.remove_description)
                    .also {
                        it.setTitle(R.string.remove_title)
                        it.setPositiveButton(R.string.remove, RemoveConfirmListener(this))
                        it.setNegativeButton(R.string.cancel, null)
                    }.show()
            }
        }

        // Runs after either branch, including right after the confirmation dialog is shown.
        dialog?.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated before super so the lazy contentView finds a binding.
        binding = FragmentDialogDeleteModeBinding.inflate(layoutInflater)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Touching the view model makes sure it is created
        viewModel.hashCode()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.selectForRemovalButton.setOnClickListener(this)
        binding!!.removeAllButton.setOnClickListener(this)
    }

    fun getAnchorId(): Int {
        return anchorViewId
    }

}
