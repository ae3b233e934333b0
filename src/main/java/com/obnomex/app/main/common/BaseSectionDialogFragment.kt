/*
 * Shows a list of regions as an animated drop-down anchored to the region selection button, with
 * the list fed by a RegionAdapter that gets this fragment as its click listener. The binding is
 * inflated in onCreateDialog before the superclass call, and the lazily read contentView depends
 * on it. The binding is cleared again in onDestroyView. Subclasses call getCurrentSection to learn
 * whether the host is the e-paper or the online activity.
 */
package com.obnomex.app.main.common

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.transition.Slide
import com.obnomex.app.binding.FragmentRegionSelectorBinding
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.epaper.home.calendar.RegionAdapter
import com.obnomex.app.online.OnlineActivity
import com.obnomex.app.util.ClickListener
import com.obnomex.app.util.Section
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import com.obnomex.app.util.animdialog.AnimatedDialogFragment
import net.netzindianer.lr.R

abstract class BaseSectionDialogFragment: AnimatedDialogFragment(), ClickListener {

    private var binding: FragmentRegionSelectorBinding? = null

    /**
     * Created on first access and handed this fragment as its ClickListener.
     */
    private val homePresenterLazy = lazy { RegionAdapter(this) }
    private val homePresenter: RegionAdapter by homePresenterLazy
    /**
     * Reads the binding with !!, so contentView must not be touched before onCreateDialog sets it.
     */
    private val rootViewLazy = lazy { getBinding().root }
    override val contentView: View by rootViewLazy
    override val anchorViewId: Int = R.id.region_selection_button
    /**
     * Lazy because resources needs an attached fragment; the negative one-dp offset lifts the
     * dialog by one pixel line, sliding in from the top over 200 ms and out over 180 ms.
     */
    private val dialogConfigLazy = lazy { AnimatedDialogConfig(fitAnchorViewWidth = true, verticalOffset = -resources.getDimensionPixelSize(R.dimen.one_dp), enterTransition = Slide(Gravity.TOP), exitTransition = Slide(Gravity.TOP), enterTransitionDuration = 200, exitTransitionDuration = 180)}
    override val config: AnimatedDialogConfig by dialogConfigLazy

    //region Section
    protected fun getCurrentSection(): Section? = when {
        // Returns null when the host is neither activity.
        activity is EpaperActivity -> Section.EPAPER
        activity is OnlineActivity -> Section.ONLINE
        else -> null
    }
    //endregion

    //region Binding
    protected fun getBinding(): FragmentRegionSelectorBinding = binding!!
    //endregion

    //region Presenter
    internal fun getHomePresenter(): RegionAdapter = homePresenter
    //endregion

    //region Lifecycle
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding must exist before super.onCreateDialog runs, since anything reading
        // contentView dereferences it.
        binding = FragmentRegionSelectorBinding.inflate(layoutInflater).apply {
            regionsList.adapter = getHomePresenter()
        }

        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so later getBinding calls fail instead of holding views from a destroyed
        // hierarchy.
        binding = null
    }
    //endregion
}
