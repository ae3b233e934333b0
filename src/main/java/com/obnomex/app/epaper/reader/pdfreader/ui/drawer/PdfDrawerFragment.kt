/*
 * Binds the PDF reader's drawer to its navigation graph and to the activity-scoped
 * PdfDrawerViewModel, which it shares with the resort and search fragments.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel
import net.netzindianer.lr.R

class PdfDrawerFragment : PdfDrawerFragmentBase() {

    override val graphId: Int
        get() = R.navigation.graph_pdf_reader_drawer

    override val viewModel: SearchViewModel<*, *> by activityViewModels<PdfDrawerViewModel>()
}
