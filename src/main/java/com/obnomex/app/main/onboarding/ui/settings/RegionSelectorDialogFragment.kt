/*
 * Region picker dialog that stores the tapped region in the activity-scoped OnBoardingViewModel
 * and fills its list from that view model's regions.
 */
package com.obnomex.app.main.onboarding.ui.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.createViewModelLazy
import app.groups.Group
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class RegionSelectorDialogFragment : HiltRegionSelectorDialogFragment()
{
    companion object
    {
        const val DEFAULT_INDEX: Int = 0
    }

    private val viewModelDelegate = createViewModelLazy(OnBoardingViewModel::class, { requireActivity().viewModelStore }, { requireActivity().defaultViewModelCreationExtras }, { requireActivity().defaultViewModelProviderFactory })

    override fun onClick(region: Group)
    {
        // If currentSection is null, the region is not stored, but the dialog is still dismissed.
        currentSection?.let {
            viewModelDelegate.value.setCurrentRegion(region, it)
        }
        dialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Each emission of regions is submitted to the home presenter's list.
        viewModelDelegate.value.regions.observe(viewLifecycleOwner, getHomePresenter()::submitList)
    }
}
