/*
 * Binds the base drawer fragment to the HTML reader. It supplies the HTML reader drawer navigation
 * graph and the activity-scoped HtmlDrawerViewModel as its search view model.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel
import net.netzindianer.lr.R

class HtmlDrawerFragment : HtmlDrawerHiltFragment() {
    private val viewModelLazy: HtmlDrawerViewModel by activityViewModels()
    private val navGraphId = R.navigation.graph_html_reader_drawer

    override val graphId: Int get() = navGraphId
    override val viewModel: SearchViewModel<*, *> get() = viewModelLazy
}
