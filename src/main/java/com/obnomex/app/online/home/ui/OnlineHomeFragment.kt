/*
 * Hosts the home tabs: a ViewPager2 driven by NavigationAdapter, with a TabLayout labelled from
 * item labels. Items come from the shared view model, first its current value and then each
 * update. A reset comes from reselecting the screen or from a "keyResetToFirstItem" flag in the
 * back stack entry's saved state. It moves the pager to the first tab and makes that tab scroll
 * its page to the top.
 */
package com.obnomex.app.online.home.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.obnomex.app.binding.FragmentOnlineHomeBinding
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.online.home.OnlineHomeViewModel
import com.obnomex.app.online.home.navigation.NavigationAdapter
import com.obnomex.app.util.ui.ReselectListener
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

private const val INITIAL_POSITION = 0

@AndroidEntryPoint
class OnlineHomeFragment : HiltOnlineHomeFragment(), ReselectListener {

    private val viewModel: OnlineHomeViewModel by viewModels()
    private var binding: FragmentOnlineHomeBinding? = null
    private lateinit var navigationAdapter: NavigationAdapter
    @Inject lateinit var trackingManager: AnalyticsTracker2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOnlineHomeBinding.inflate(inflater, container, false)

        // doubles a private int field of the pager's inner RecyclerView through reflection
        binding!!.viewPager.run {
            // A larger touch slop means a drag must travel twice as far before the pager's inner
            // RecyclerView starts scrolling.
            val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
            recyclerViewField.isAccessible = true
            val recyclerView = recyclerViewField.get(this) as RecyclerView
            val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
            touchSlopField.isAccessible = true
            val currentValue = touchSlopField.get(recyclerView) as Int
            touchSlopField.set(recyclerView, 2 * currentValue)
            setCurrentItem(INITIAL_POSITION + 1)
            (getChildAt(0) as? RecyclerView)?.overScrollMode = View.OVER_SCROLL_NEVER
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped with the view, and the !! uses elsewhere assume a live view.
        binding = null
    }

    /**
     * Scrolls the first tab's page to the top and animates the pager back to that tab.
     */
    override fun onReselected(savedInstanceState: Bundle?) {
        viewModel.requestReset()
        binding!!.viewPager.setCurrentItem(INITIAL_POSITION, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trackingManager.trackEpaperScreenView("online_home_screen")

        val savedStateHandle = findNavController().currentBackStackEntry?.savedStateHandle
        // The flag is cleared right after it is read, so the reset runs once per request and not
        // on every view recreation.
        var executeReset = savedStateHandle?.get<Boolean?>("keyResetToFirstItem") ?: false
        if (executeReset) savedStateHandle?.set("keyResetToFirstItem", false)
        if (executeReset) viewModel.requestReset()

        // Built with the current value, which may be null, so tabs can exist before the observer
        // fires.
        navigationAdapter = NavigationAdapter(this, viewModel.navigationItems.value)

        with(binding!!) {
            viewPager.run {
                adapter = navigationAdapter

                TabLayoutMediator(tabLayout, this) { tab, position ->
                    navigationAdapter.items.getOrNull(position)?.label?.let {
                        tab.text = it
                    }
                }.attach()
            }

            with(viewModel) {
                navigationItems.observe(viewLifecycleOwner) { navigationItems ->
                    submitNavigationItems(navigationItems, executeReset)
                    // Only the first list delivered after a pending reset jumps to the first tab,
                    // and later updates keep the current page.
                    executeReset = false
                }
            }
        }
    }

    private fun submitNavigationItems(navigationItems: List<Items>, scrollToFirst: Boolean) {
        // The adapter's list is replaced first so the jump targets the updated tabs. The jump is
        // instant, unlike the animated one in onReselected.
        navigationAdapter.updateItems(navigationItems)
        if (scrollToFirst) binding!!.viewPager.setCurrentItem(INITIAL_POSITION, false)
    }
}
