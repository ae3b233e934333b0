/*
 * Hosts the e-paper screens. It links a bottom navigation bar to the inherited navController, sets
 * flip window transitions, and opens a tutorial when the view model reports one. Each bar tap is
 * tracked, then either pops back to the start destination or navigates to the tapped item with the
 * back stack cut down to start. Every destination change and each resume re-syncs which menu item
 * is checked, so navigation that bypasses the bar still shows the right tab.
 */
package com.obnomex.app.epaper

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.size
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import com.google.android.material.navigation.NavigationBarView
import com.obnomex.app.binding.ActivityEpaperBinding
import com.obnomex.app.engine.audio.device.isActivityPortrait
import com.obnomex.app.engine.audio.device.isCompactActivity
import com.obnomex.app.managers.Avo.TypeNavigation
import com.obnomex.app.managers.Avo.Zone
import com.obnomex.app.util.ui.FlipTransition
import dagger.hilt.android.AndroidEntryPoint
import net.netzindianer.lr.R
import java.io.File

@AndroidEntryPoint
class EpaperActivity : Hilt_EpaperActivity(), View.OnClickListener {
    companion object {
        const val NONE = 0
    }

    private var binding: ActivityEpaperBinding? = null

    /**
     * Lazy, so the graph is read on the first tap, after onCreate has set up navigation, not
     * during construction.
     */
    private val startDestinationId by lazy { navController.graph.startDestinationId }

    private fun handleMenuItem(item: MenuItem): Boolean {
        // Track the footer navigation click
        trackingManager.trackNavigation(
            item.title.toString(),
            Zone.FOOTER,
            TypeNavigation.FOOTER_NAVIGATION
        )
        // Tapping the start item pops back to it. The result of popBackStack is returned, which is
        // false when nothing was popped, for example when start is already on top.
        return if (item.itemId == startDestinationId) {
            navController.popBackStack(startDestinationId, false)
        } else {
            // Popping up to start without removing it keeps start at the bottom, so Back from any
            // tab returns to start instead of walking through earlier tabs.
            val navOptions =
                NavOptions.Builder()
                    .setPopUpTo(startDestinationId, false)
                    .build()
            navController.navigate(item.itemId, null, navOptions)
            true
        }
    }

    private fun onItemReselected(item: MenuItem){
        val destinationId = navController.currentDestination?.id
        // Reselecting acts only when the current destination is not the item itself, such as a
        // nested screen under that tab. Reselecting while on the item does nothing.
        if (destinationId != item.itemId) {
            handleMenuItem(item)
        }
    }
    private fun onItemSelected(item: MenuItem): Boolean {
        return handleMenuItem(item)
    }

    private fun updateMenuSelection(destination: NavDestination) {
        val menu = binding!!.bottomNavigationView.menu
        val hasMenuGroup = (0 until menu.size).any { index ->
            val menuItem = menu.getItem(index)
            menuItem.itemId == destination.id
        }

        // A dialog destination without its own menu item keeps the current selection
        if (!hasMenuGroup && destination.label?.contains("dialog", true) ?: false) {
            return
        }


        if (!hasMenuGroup){
            // No menu item belongs to the destination, so clear the checked state of all items
            for (i in 0 until menu.size) {
                val item = menu.getItem(i)
                item.isCheckable = false;
                item.setChecked(false);
                item.setCheckable(true);
            }
        }

        // When no item matched, this loop checks nothing, so every item stays unchecked.
        for (i in 0 until menu.size) {
            val item = menu.getItem(i)
            if (item.itemId == destination.id) {
                item.isChecked = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Zero for both animations turns off the default activity open animation, leaving the flip
        // window transitions below to run.
        overridePendingTransition(NONE, NONE)
        super.onCreate(savedInstanceState)
        binding = ActivityEpaperBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        val window = window

        // Lets the enter transition start as soon as possible instead of waiting for the previous
        // activity's exit transition to finish.
        window.allowEnterTransitionOverlap = true

        // Keep the action bar, the system bars and the drawer out of the window transitions
        val enterTransition = FlipTransition(0)
        enterTransition.excludeTarget(R.id.action_bar_container, true)
        enterTransition.excludeTarget(android.R.id.statusBarBackground, true)
        enterTransition.excludeTarget(android.R.id.navigationBarBackground, true)
        enterTransition.excludeTarget(R.id.drawer_layout, true)
        enterTransition.interpolator = AccelerateDecelerateInterpolator()
        window.enterTransition = enterTransition

        val exitTransition = FlipTransition(1, 2)
        exitTransition.excludeTarget(R.id.action_bar_container, true)
        exitTransition.excludeTarget(android.R.id.statusBarBackground, true)
        exitTransition.excludeTarget(android.R.id.navigationBarBackground, true)
        exitTransition.excludeTarget(R.id.drawer_layout, true)
        exitTransition.interpolator = AccelerateDecelerateInterpolator()
        window.exitTransition = exitTransition

        val navigationBarView: NavigationBarView = binding!!.bottomNavigationView
        navigationBarView.setOnItemSelectedListener {onItemSelected(it) }
        navigationBarView.setOnItemReselectedListener {onItemReselected(it) }
        // Catches back presses and the tutorial navigation too, not only bar taps.
        navController.addOnDestinationChangedListener { _, destination, _ ->
                updateMenuSelection(destination)
        }

        viewModel.epaperTutorial.observe(this) {
            // In a compact window held in landscape, the tutorial is not opened for that emission.
            if ((isCompactActivity()) && !isActivityPortrait())
                return@observe

            // Any non-null value counts as a first launch, and the value itself is not inspected.
            val isFirstLaunch = it != null

            if (isFirstLaunch) {
                navController.navigate(R.id.action_global_fragment_tutorial)
            }
        }


    }

    override fun onClick(v: View?) {
        when (v) {
            // Only clicks on the section switch go to the view model. All other views keep the
            // inherited handling.
            sectionSwitchButton -> viewModel.openOnline(this)
            else -> super.onClick(v)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the selection on return. If there is no current destination yet, this step is
        // skipped.
        navController.currentDestination?.let {
            updateMenuSelection(it)
        }
    }
}
