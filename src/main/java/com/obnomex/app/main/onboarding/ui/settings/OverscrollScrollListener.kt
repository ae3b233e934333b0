/*
 * Listens to scrolling of the topics list and shows or hides the top and bottom divider views in a
 * PushTopicsFragment's layout. It reads those views through the fragment's binding, so it must
 * only get scroll events while that view exists.
 */
package com.obnomex.app.main.onboarding.ui.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.main.onboarding.ui.settings.PushTopicsFragment.Companion.binding

class OverscrollScrollListener internal constructor(private val fragment: PushTopicsFragment) : RecyclerView.OnScrollListener()
{
    // Each divider is shown only while the list can still move towards its edge
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
        {
        // An offset of 0 means the list is at its top.
        fragment.binding.topOverscrollDivider.visibility = when (recyclerView.computeVerticalScrollOffset())
        {
            0 -> View.INVISIBLE
            else -> View.VISIBLE
        }
        fragment.binding.bottomOverscrollDivider.visibility = when (recyclerView.canScrollVertically(1))
        {
            false -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }
}
