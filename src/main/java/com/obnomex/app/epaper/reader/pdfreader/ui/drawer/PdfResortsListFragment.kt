/*
 * Shows the PDF drawer's resort list and keeps its scroll position across pauses. onPause stores
 * the layout manager's state in the shared PdfDrawerViewModel, and setupResorts restores it once
 * the list has been filled.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.epaper.drawerui.ResortListFragment
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel

class PdfResortsListFragment : ResortListFragment() {

    override val viewModel:  PdfDrawerViewModel by activityViewModels()

    override fun setupResorts(resorts: List<DrawerSection>) {
        super.setupResorts(resorts)
        // Restored after super.setupResorts so the saved scroll position applies to the list just
        // set.
        viewModel.restoreState("resortsListState")?.also {
            binding.resortsList.layoutManager?.onRestoreInstanceState(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Nothing is stored when no layout manager is attached.
        binding.resortsList.layoutManager?.onSaveInstanceState()?.also {
            viewModel.saveState("resortsListState", it)
        }
    }

}
