/*
 * Runs an article search that is narrowed to the region currently selected in IssuesViewModel, and
 * lists the hits with TrackedBookmarkItemView rows. The saved scroll position is read in onCreate
 * but only applied after the first result-set update, once results are in the list. When the view
 * is created, each app bar child's scroll flags are stored in scrollFlagsMap and then zeroed.
 * setEmptyState puts the stored flags back whenever the adapter holds items. The keyboard is
 * hidden when the search field loses focus, which also happens on an editor action and on
 * reselection with a phrase.
 */
package com.obnomex.app.epaper.tmgs.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.obnomex.app.binding.FragmentSearchBinding
import com.obnomex.app.epaper.articles.adapter.ArticleListAdapter
import com.obnomex.app.epaper.tmgs.ui.bookmark.TrackedBookmarkItemView
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.util.DividerItemDecoration
import com.obnomex.app.util.ui.ReselectListener
import com.obnomex.p4p.tmgs.ItemViewHolder
import com.obnomex.p4p.tmgs.TMGSFilter
import com.obnomex.p4p.tmgs.TmgsResultsAdapter

class NPGTMGSSearchFragment : TmgsSearchFragmentBase(), View.OnFocusChangeListener,
    ReselectListener {

    lateinit var appNavigator: AppEventManager
    private var _binding: FragmentSearchBinding? = null
    private val binding: FragmentSearchBinding
        get() = _binding!!

    lateinit var regionsRepository: IssuesViewModel

    //Recycler view state restored after configuration change
    private var rvState: Parcelable? = null

    /**
     * Holds the original scroll flags for each app bar child that has AppBarLayout params. It is
     * filled in onCreateView and cleared in onDestroyView, because its keys are views of the
     * destroyed hierarchy.
     */
    private val scrollFlagsMap = mutableMapOf<View, Int>()

    override fun getAppBarScrollLock(): com.obnomex.uilib.AppBarScrollLock {
        if (mAppBarScrollLock == null) {
            mAppBarScrollLock = super.getAppBarScrollLock()
        }
        return mAppBarScrollLock
    }

    override fun getTMGSAdapter(): TmgsResultsAdapter {
        return ArticleListAdapter(this)
    }

    override fun createItemViewHolder(
        adapter: TmgsResultsAdapter?,
        view: View?,
        viewType: Int
    ): ItemViewHolder {
        return TrackedBookmarkItemView(appNavigator, adapter, view, viewType)
    }

    override fun executeSearch() {
        with(mFilterController) {
            // restrict the search to the currently selected region, if any
            val selectedRegion = regionsRepository.currentIssue.value ?: return@with
            val queryBuilder = TMGSFilter.Builder(currentFilter)
            // Clearing the groups first leaves the selected region as the only selected group in
            // the new filter.
            queryBuilder.clearGroups()
            queryBuilder.setGroupSelected(selectedRegion, true)
            queryBuilder.setContentType(3)
            setFilter(queryBuilder.build(), false)
        }
        super.executeSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Read recycler view state saved before configuration change
        rvState = savedInstanceState?.getParcelable("kRecyclerView")
    }

    //Save recycler view state on configuration change
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val state: Parcelable? =
            if (mRecycler != null && mRecycler!!.layoutManager != null) mRecycler!!.layoutManager!!.onSaveInstanceState() else null
        if (state != null) outState.putParcelable("kRecyclerView", state)
    }

    override fun setupRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView?.layoutManager == null) {
            super.setupRecyclerView(recyclerView)
        }
    }

    override fun uiEvent(event: String?, data: Any?): Boolean {
        if (!canHandleUIEvent()) return false
        // The base handles the event first, so the saved position is applied after the base has
        // processed the new result set.
        val handled = super.uiEvent(event, data)
        if (event == "EV_QUERY_RESULT_SET_UPDATED") {
            rvState?.let { state ->
                if (mRecycler?.layoutManager != null) {
                    mRecycler!!.layoutManager!!.onRestoreInstanceState(state)
                }
                // Cleared even when no layout manager was present, so the saved state is tried at
                // most once.
                rvState = null
            }
        }
        return handled
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentSearchBinding.bind(rootView!!)

        binding.tmgsRecyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(), 1)
        )

        binding.tmgsSearchEdit.onFocusChangeListener = this

        // The defaults must be recorded before setupScrollFlags(false) zeroes them; otherwise the
        // map would have nothing to restore. The list starts empty, so the app bar starts with no
        // scrolling.
        saveDefaultScrollFlags()
        setupScrollFlags(false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scrollFlagsMap.clear()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts with the search field unfocused, so its focus listener does not treat the field
        // as active when the view appears.
        binding.tmgsSearchEdit.clearFocus()
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus)
            // Losing focus hides the keyboard; onEditorAction below clears focus, so submitting a
            // query also closes it.
            hideKeyboard(v)
    }

    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        textView?.clearFocus()
        return super.onEditorAction(textView, actionId, event)
    }

    private fun saveDefaultScrollFlags(): Map<View, Int> {
        for (child in binding.searchAppBar.children) {
            val flags =
                (child.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags ?: -1
            if (flags >= 0) {
                scrollFlagsMap[child] = flags
            }
        }
        return scrollFlagsMap
    }

    private fun setupScrollFlags(hasItems: Boolean) {
        for (child in binding.searchAppBar.children) {
            if (scrollFlagsMap.containsKey(child)) {
                val flags: Int =
                    if (hasItems) scrollFlagsMap[child]!! else 0
                (child.layoutParams as? AppBarLayout.LayoutParams)?.let {
                    it.scrollFlags = flags
                    // The params are assigned back to the view so the new flags take effect.
                    child.layoutParams = it
                }
            }
        }
    }

    override fun setEmptyState(empty: Boolean) {
        super.setEmptyState(empty)
        // This can be called after the view is gone, and the guard keeps the binding getter from
        // throwing. The flags follow the adapter's item count rather than the empty argument.
        if (_binding == null) return
        setupScrollFlags(mAdapter.itemCount != 0)
    }

    override fun onReselected(arguments: Bundle?) {
        // Acts only when the arguments carry a phrase: it expands the app bar, puts the phrase in
        // the search field and runs the search at once.
        arguments?.getString("PHRASE_TO_FILL_IN")?.let { phrase ->
            binding.searchAppBar.setExpanded(true)
            mSearchEdit.setText(phrase)
            executeSearch()
        }
    }
}
