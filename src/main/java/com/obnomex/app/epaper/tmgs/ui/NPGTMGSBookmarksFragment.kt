/*
 * Shows the user's bookmarked articles in a list, using ArticleListAdapter for the rows and
 * BookmarkItemView for each item. It reports whether the list has items to a BookmarksViewModel
 * that belongs to the grandparent fragment. The list's scroll position is saved in
 * onSaveInstanceState and read back in onCreate. It is applied once in onResume and then dropped.
 * Failed or empty result-set updates that arrive while no query is running are swallowed before
 * they reach the base class.
 */
package com.obnomex.app.epaper.tmgs.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.TmgsListBinding
import com.obnomex.app.epaper.articles.adapter.ArticleListAdapter
import com.obnomex.app.epaper.tmgs.ui.bookmark.BookmarkItemView
import com.obnomex.app.main.bookmarks.BookmarksViewModel
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.util.DividerItemDecoration
import com.obnomex.p4p.tmgs.ItemViewHolder
import com.obnomex.p4p.tmgs.TMGSQuery
import com.obnomex.p4p.tmgs.TmgsResultsAdapter

class NPGTMGSBookmarksFragment : TmgsFragmentBase() {

    lateinit var appNavigator: AppEventManager

    /**
     * The owner is the grandparent fragment, so this fragment must sit two levels deep; otherwise
     * requireParentFragment throws IllegalStateException. Sibling fragments under the same
     * grandparent share this instance.
     */
    private val viewModel: BookmarksViewModel by viewModels(ownerProducer = { requireParentFragment().requireParentFragment() })

    private var _binding: TmgsListBinding? = null
    private val binding: TmgsListBinding
        get() = _binding!!

    //Recycler view state restored after configuration change
    private var rvState: Parcelable? = null

    override fun getAppBarScrollLock(): com.obnomex.uilib.AppBarScrollLock {
        // Asks the base class once and caches the result, so later calls return the same lock.
        if (mAppBarScrollLock == null) {
            mAppBarScrollLock = super.getAppBarScrollLock()
        }
        return mAppBarScrollLock
    }

    override fun getTMGSAdapter(): TmgsResultsAdapter {
        return ArticleListAdapter(this)
    }

    override fun createItemViewHolder(adapter: TmgsResultsAdapter?, view: View?, viewType: Int): ItemViewHolder {
        return BookmarkItemView(appNavigator, adapter, view, viewType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Read recycler view state saved before configuration change
        rvState = savedInstanceState?.getParcelable("kRecyclerView")
    }

    //Restore recycler view state
    override fun onResume() {
        super.onResume()
        // The saved state is applied on the first resume after recreation and cleared right after,
        // so later resumes keep the current scroll position.
        rvState?.let { state ->
            mRecycler?.let { recycler -> recycler.layoutManager?.onRestoreInstanceState(state) }
        }
        rvState = null
    }

    //Save recycler view state on configuration change
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val state = mRecycler?.layoutManager?.onSaveInstanceState()
        if (state != null) {
            outState.putParcelable("kRecyclerView", state)
        }
    }

    override fun setupRecyclerView(recyclerView: RecyclerView?) {
        // Base setup runs only when no layout manager is attached, so a recycler that is already
        // set up keeps its layout manager and the state restored into it.
        if (recyclerView?.layoutManager == null) {
            super.setupRecyclerView(recyclerView)
        }
    }

    override fun setEmptyState(empty: Boolean) {
        super.setEmptyState(empty)
        // The view model gets the inverse flag: setEmptyState(true) leads to setHasItems(false).
        viewModel.setHasItems(!empty)
    }

    override fun uiEvent(event: String?, data: Any?): Boolean {
        // Returning false here skips the base handler entirely.
        if (!canHandleUIEvent()) return false
        when (event) {
            "EV_QUERY_RESULT_SET_UPDATED" ->
                //ignore failed or empty results while no query is running
                if ((data as? TMGSQuery)?.let { !it.isSuccess || it.reponse == null } == true
                    && mCurrQuery == null
                ){
                    // Consumes the event when the data is a TMGSQuery that failed or has a null
                    // response and mCurrQuery is null. Any other data makes the let yield null, so
                    // the comparison with true is false and the event falls through to the base.
                    return true
                }
        }
        return super.uiEvent(event, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Binds to the view the base class inflated instead of inflating a second layout; the base
        // must return a non-null view here.
        _binding = TmgsListBinding.bind(rootView!!)

        binding.tmgsRecyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(), 1)
        )

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the binding getter throws, so binding is only usable between onCreateView and
        // onDestroyView.
        _binding = null
    }
}
