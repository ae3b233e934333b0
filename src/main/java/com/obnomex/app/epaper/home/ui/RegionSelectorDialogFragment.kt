/*
 * Shows the shared view model's regions in the dialog's list and reports a tapped region to that
 * view model. The choice is passed together with the dialog's current section, and the dialog then
 * closes.
 */
package com.obnomex.app.epaper.home.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import com.obnomex.app.main.common.BaseSectionDialogFragment
import app.groups.Group

class RegionSelectorDialogFragment: BaseSectionDialogFragment() {

    private val viewModel: EpaperHomeViewModel by activityViewModels()

    override fun onClick(region: Group) {
        // With no current section the view model is not called, but the dialog still dismisses.
        getCurrentSection()?.let { section ->
            viewModel.onClick(region, section)
        }
        dialog?.dismiss()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.regions.observe(viewLifecycleOwner, this@RegionSelectorDialogFragment.getHomePresenter()::submitList)
    }
}
