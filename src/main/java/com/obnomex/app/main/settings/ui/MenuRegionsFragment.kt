/*
 * Lists selectable regions from the shared SettingsViewModel, either the online or the e-paper
 * set. Which set is shown is decided once in onViewCreated from AppConfig.ONLINE_ENABLED and
 * currentSection. Two LiveData streams feed the RegionAdapter: one with the currently selected
 * region and one with the full list. The binding is valid only between onCreateView and
 * onDestroyView, and the back button defers to the activity's back handling.
 */
package com.obnomex.app.main.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.obnomex.app.binding.FragmentMenuRegionsBinding
import com.obnomex.app.config.AppConfig
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.main.settings.adapters.RegionAdapter
import com.obnomex.app.util.DividerItemDecoration
import com.obnomex.app.util.Section
import com.google.android.material.transition.MaterialSharedAxis
import net.netzindianer.lr.R

class MenuRegionsFragment : HiltMenuRegionsFragment(), View.OnClickListener {
    private var _binding: FragmentMenuRegionsBinding? = null

    private val viewModel by activityViewModels<SettingsViewModel>()
    /**
     * Created once per fragment instance and reused when the view is recreated.
     */
    private val regionAdapter by lazy {
        RegionAdapter(viewModel)
    }

    private inline val binding
        get() = _binding!!

    override fun onClick(view: View) {
        when(view) {
            // Compares by view identity, so only the back button reacts.
            binding.backButton -> requireActivity().onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enter uses the forward slide and return the backward one along the X axis.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentMenuRegionsBinding.inflate(inflater, container, false).apply {
            backButton.setOnClickListener(this@MenuRegionsFragment)
        }
        val decoration = DividerItemDecoration(requireContext(), 1)
        requireContext().run {
            kotlin.runCatching {
                // A missing drawable makes !! throw; the failure is printed and the divider keeps
                // no custom drawable.
                val drawable = ContextCompat.getDrawable(this, R.drawable.list_divider_push_switch)!!
                decoration.setDrawable(drawable)
            }.onFailure {
                it.printStackTrace()
            }
            // Placed after runCatching so the adapter and decoration are attached even when
            // loading the drawable failed.
            binding.regionsList.run {
                adapter = regionAdapter
                addItemDecoration(decoration)
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear all binding resources
        this._binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For example, ONLINE_ENABLED false shows e-paper regions in every section; ONLINE_ENABLED
        // true with section ONLINE shows online regions, any other section shows e-paper.
        when (AppConfig.ONLINE_ENABLED && currentSection == Section.ONLINE) {
            true -> {
                // The selection and the list are observed separately, so the adapter may receive
                // them in either order.
                viewModel.currentOnlineRegion.observe(viewLifecycleOwner) {
                    regionAdapter.setSelectedRegion(it)
                }
                viewModel.onlineRegions.observe(viewLifecycleOwner) {
                    regionAdapter.submitList(it)
                }
            }
            false -> {
                viewModel.currentEpaperRegion.observe(viewLifecycleOwner) {
                    regionAdapter.setSelectedRegion(it)
                }
                viewModel.epaperRegions.observe(viewLifecycleOwner) {
                    regionAdapter.submitList(it)
                }
            }
        }
    }

    companion object {
    }
}
