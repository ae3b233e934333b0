/*
 * Shows search results in the HTML reader drawer. It gives the shared SearchResultsFragment the
 * activity-scoped HtmlDrawerViewModel that the other drawer fragments also request.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.drawerui.SearchResultsFragment
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel

class HtmlSearchResultsFragment : SearchResultsFragment() {
    private val viewModelLazy: HtmlDrawerViewModel by activityViewModels()

    override val viewModel: SearchViewModel<*, *> get() = viewModelLazy
}
