/*
 * Shows the drawer's sections in a list and keeps that list in step with the view model, which
 * supplies the sections, the titles of the expanded sections and one-off page events that scroll
 * the list. The adapter and scroller are created once per fragment and reattached to each new
 * view. The observers are tied to the view lifecycle.
 */
package com.obnomex.app.epaper.drawerui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.transition.Fade
import com.obnomex.app.base.BaseFragment
import com.obnomex.app.binding.IssueResortsListBinding
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.articles.adapters.ResortAdapter
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection

abstract class ResortListFragment
    : BaseFragment() {

    companion object {

        const val DEFAULT_MODE = 0
    }

    abstract val viewModel: SearchViewModel<out DrawerSection, out DrawerArticle>

    private var _binding: IssueResortsListBinding? = null

    // viewModel is passed as both adapter arguments, and the lazy adapter is reused across view
    // recreations.
    private val resortsAdapter by lazy {
        ResortAdapter(viewModel, viewModel)
    }

    private val smoothScroller by lazy {
        ResortSmoothScroller(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        _binding = IssueResortsListBinding.inflate(inflater, container, false)

        with (binding) {

            resortsList.adapter = resortsAdapter
        }

        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gives 200 ms fades for entering, leaving and returning from the back stack.
        enterTransition = Fade(Fade.IN).apply { duration = 200 }
        exitTransition = Fade(Fade.OUT).apply { duration = 200 }
        reenterTransition = Fade(Fade.IN).apply { duration = 200 }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        viewModel.titles.observe(viewLifecycleOwner, this::setupExpandedResorts)
        // A null result from takeValue skips the scroll.
        viewModel.page.observe(viewLifecycleOwner) { event ->

            event.takeValue()?.let(this::scrollToResort)
        }
        viewModel.resorts.observe(viewLifecycleOwner, this::setupResorts)
    }

    // The single scroller is retargeted on each call, and nothing scrolls while the list has no
    // layout manager.
    open fun scrollToResort(sectionIndex: Int) {

        with (smoothScroller) {

            targetPosition = sectionIndex

            with(binding.resortsList) {

                layoutManager?.startSmoothScroll(smoothScroller)
            }
        }
    }

    open fun setupResorts(resorts: List<DrawerSection>) {

        resortsAdapter.submitList(resorts)
    }

    open fun setupExpandedResorts(expandedResorts: List<String>) {

        resortsAdapter.setExpandedTitles(expandedResorts)
    }

    // Valid only between onCreateView and onDestroyView, and reading it outside that span throws.
    protected val binding: IssueResortsListBinding get() = _binding!!
}
