/*
 * Shows the online bookmarks from a view model scoped to the grandparent fragment: its bookmarks
 * list feeds the adapter, and an empty-state text appears when the list is empty. The same view
 * model is the adapter's item listener, so taps and confirmed removals go back to it. Each resume
 * asks it to queue an online sync, and every created view is tracked as a screen view.
 */
package com.obnomex.app.online.bookmarks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.FragmentOnlineBookmarksBinding
import com.obnomex.app.main.bookmarks.BookmarksViewModel
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.online.bookmarks.adapter.BookmarksAdapter
import com.obnomex.app.util.DividerItemDecoration
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class OnlineBookmarksFragment : HiltOnlineBookmarksFragment() {
    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    companion object {
        const val DEFAULT_FLAG = 0

    }

    private var binding: FragmentOnlineBookmarksBinding? = null
    // scoped to the grandparent fragment
    private val viewModel: BookmarksViewModel by viewModels({ requireParentFragment().requireParentFragment() })
    /**
     * Lazy, so the view model is first resolved after attach, when requireParentFragment no longer
     * throws; the one adapter instance is reattached to each new view.
     */
    private val adapter by lazy { BookmarksAdapter(viewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentOnlineBookmarksBinding.inflate(inflater, container, false)
            .also { this.binding = it }
        val decoration = DividerItemDecoration(requireContext(), 1)
        binding.bookmarksList.adapter = adapter
        binding.bookmarksList.addItemDecoration(decoration)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the dead view; the binding!! in the observer holds only because that observer
        // is bound to viewLifecycleOwner and stops before this point.
        this.binding = null
    }

    override fun onResume() {
        super.onResume()
        viewModel.enqueueOnlineDataSync()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trackingManager.trackEpaperScreenView("online_bookmark_screen")


        viewModel.bookmarks.observe(viewLifecycleOwner) { bookmarks ->
            adapter.submitList(bookmarks)
            binding!!.noBookmarksText.visibility = when {
                bookmarks.isNotEmpty() -> View.GONE
                else -> View.VISIBLE
            }
            viewModel.setLoading(bookmarks.isNotEmpty())
        }
    }

}
