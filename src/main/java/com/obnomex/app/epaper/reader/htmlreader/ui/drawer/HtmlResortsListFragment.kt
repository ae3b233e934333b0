/*
 * Reuses the shared ResortListFragment inside the HTML reader drawer and gives it the
 * activity-scoped HtmlDrawerViewModel.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.drawerui.ResortListFragment
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel

/**
 * Fragment for a list of resorts displayed in the drawer
 */
class HtmlResortsListFragment : ResortListFragment() {
    /**
     * The model is scoped to the activity, so within one activity this list shares its instance
     * with the other drawer fragments.
     */
    private val viewModelLazy: HtmlDrawerViewModel by activityViewModels()
    override val viewModel: SearchViewModel<*, *> get() = viewModelLazy

}
