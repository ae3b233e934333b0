/*
 * Anchored popup with paired enable and disable buttons for auto-delete and auto-download, backed
 * by the ArchiveViewModel it shares with the parent fragment. Clicks only write the chosen setting
 * to the view model, while the two LiveData observers redraw each pair, so the buttons show the
 * model's values rather than the last click. The binding exists only from onCreateDialog to
 * onDestroyView.
 */
package com.obnomex.app.epaper.archive.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.FragmentDialogSettingsBinding
import com.obnomex.app.epaper.archive.ArchiveViewModel
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import net.netzindianer.lr.R

class SettingsDialog : Hilt_ArchiveDetailFragment(),
    View.OnClickListener {

    companion object {
        const val NO_SELECTION = 0
    }

    /**
     * Non-null only between onCreateDialog and onDestroyView; contentView and every binding!! use
     * rely on that.
     */
    private var binding: FragmentDialogSettingsBinding? = null
    override val contentView: View by lazy { binding!!.root }
    override val config: AnimatedDialogConfig by lazy {
        AnimatedDialogConfig(
            horizontalGravity = Gravity.START,
            customWidth = resources.getDimensionPixelSize(R.dimen.settings_dialog_width),
            verticalOffset = resources.getDimensionPixelSize(R.dimen.archive_vertical_margin),
        )
    }

    override val anchorViewId: Int = R.id.settings_button
    private val viewModel: ArchiveViewModel by viewModels(
        ownerProducer = ::requireParentFragment
    )

    /**
     * Marks the chosen option and disables it so it cannot be clicked again; returns the view for
     * chaining.
     */
    private fun applyToggleState(view: View, isActivated: Boolean): View {
        view.isActivated = isActivated
        view.isEnabled = !isActivated
        return view
    }

    /**
     * Example: true activates and disables the enable button, while the disable button is
     * deactivated and stays clickable; false does the reverse.
     */
    private fun setupAutoDelete(isEnabled: Boolean) {
        binding!!.autoDeleteEnableButton.isActivated = isEnabled
        binding!!.autoDeleteEnableButton.isEnabled = !isEnabled
        applyToggleState(binding!!.autoDeleteDisableButton, !isEnabled)
    }

    private fun setupAutoDownload(isEnabled: Boolean) {
        binding!!.autoDownloadEnableButton.isActivated = isEnabled
        binding!!.autoDownloadEnableButton.isEnabled = !isEnabled
        applyToggleState(binding!!.autoDownloadDisableButton, !isEnabled)
    }

    /**
     * Routes clicks to onClick and clips drawing to the view's outline.
     */
    private fun setupClickable(view: View): View {
        view.setOnClickListener(this)
        view.clipToOutline = true
        return view
    }

    override fun onClick(view: View) {
        when (view) {
            binding!!.autoDeleteEnableButton -> {
                viewModel.setAutoDeleteEnabled(true)
            }

            binding!!.autoDeleteDisableButton -> {
                viewModel.setAutoDeleteEnabled(false)
            }

            binding!!.autoDownloadEnableButton -> {
                viewModel.setAutoDownloadEnabled(true)
            }

            binding!!.autoDownloadDisableButton -> {
                viewModel.setAutoDownloadEnabled(false)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated before super so the lazy contentView finds a binding.
        binding = FragmentDialogSettingsBinding.inflate(layoutInflater)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupClickable(binding!!.autoDeleteEnableButton)
        setupClickable(binding!!.autoDeleteDisableButton)
        setupClickable(binding!!.autoDownloadEnableButton)
        setupClickable(binding!!.autoDownloadDisableButton)

        // Observers are tied to the view lifecycle, so they stop before onDestroyView clears the
        // binding they write to.
        viewModel.autoDeleteEnabled.observe(viewLifecycleOwner, ::setupAutoDelete)
        viewModel.autoDownloadEnabled.observe(viewLifecycleOwner, ::setupAutoDownload)
    }

    fun getAnchorId(): Int {
        return anchorViewId
    }

}
