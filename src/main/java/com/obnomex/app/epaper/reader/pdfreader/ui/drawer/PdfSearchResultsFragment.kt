/*
 * Shows the PDF search results, saving the list's layout state on pause and reapplying it when
 * asked to scroll to the top.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel

class PdfSearchResultsFragment : PdfSearchResultsFragmentBase() {

    override val viewModel: PdfDrawerViewModel by activityViewModels()


    /**
     * A saved state wins, and only without one does it fall back to the base scroll to the top.
     */
    override fun scrollToTop() {
        viewModel.restoreState("searchListState")?.let {
            binding.searchResultsList.layoutManager?.onRestoreInstanceState(it)
        } ?: run {
            super.scrollToTop()
        }

    }

    override fun onPause() {
        super.onPause()
        binding.searchResultsList.layoutManager?.onSaveInstanceState()?.also {
            viewModel.saveState("searchListState", it)
        }
    }
}
