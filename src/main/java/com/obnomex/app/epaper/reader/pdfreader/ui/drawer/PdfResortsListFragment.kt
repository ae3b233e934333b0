package com.obnomex.app.epaper.reader.pdfreader.ui.drawer

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.epaper.drawerui.ResortListFragment
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel

class PdfResortsListFragment : ResortListFragment() {

    override val viewModel:  PdfDrawerViewModel by activityViewModels()

    override fun setResorts(resorts: List<DrawerSection>) {
        super.setResorts(resorts)
        // Restored after super.setResorts so the saved scroll position applies to the list just
        // set.
        viewModel.restoreState("resortsListState")?.also {
            binding.recyclerView.layoutManager?.onRestoreInstanceState(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Saved on pause under the same key that setResorts reads back.
        binding.recyclerView.layoutManager?.onSaveInstanceState()?.also {
            viewModel.saveState("resortsListState", it)
        }
    }

}
