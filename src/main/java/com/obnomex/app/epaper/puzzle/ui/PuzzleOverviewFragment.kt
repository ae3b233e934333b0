/*
 * Shows a layout that holds a child navigation host, and moves to the puzzle once a subscription
 * is present. The fragment-scoped WebViewModel exposes currentAbo. The view observes it, and each
 * non-null value makes the child nav controller navigate to the puzzle destination. The binding is
 * valid only between onCreateView and onDestroyView.
 */
package com.obnomex.app.epaper.puzzle.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import com.obnomex.app.binding.FragmentPuzzleOverviewBinding
import com.obnomex.app.engine.externalabo.NPGExternalAbo
import com.obnomex.app.online.web.WebViewModel
import net.netzindianer.lr.R

/**
 * Hosts the puzzle navigation and navigates to the puzzle once an external subscription is available.
 */
class PuzzleOverviewFragment : HiltPuzzleOverviewFragment() {

    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentPuzzleOverviewBinding? = null

    /**
     * The view model store comes from this fragment itself, so the WebViewModel lives and dies
     * with this fragment.
     */
    private val owner by lazy(LazyThreadSafetyMode.NONE) { this@PuzzleOverviewFragment }
    private val viewModel by createViewModelLazy(
        viewModelClass = WebViewModel::class,
        storeProducer = { owner.viewModelStore },
        extrasProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
        factoryProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory }
    )
    /**
     * Looked up on first use in setupWith, after the child nav host has been inflated.
     */
    private val navController by lazy { getNavController(childFragmentManager, R.id.puzzle_nav_host_fragment) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPuzzleOverviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so emissions stop once the view is destroyed.
        viewModel.currentAbo.observe(viewLifecycleOwner, ::setupWith)
    }

    /**
     * A null subscription leaves the current destination unchanged. Each non-null emission
     * navigates again.
     */
    private fun setupWith(abo: NPGExternalAbo?) {
        if (abo != null) {
            navController.navigate(R.id.action_global_fragment_puzzle)
        }
    }

}
