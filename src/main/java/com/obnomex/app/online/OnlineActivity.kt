/*
 * Hosts the online section: a bottom navigation bar drives a NavController, and every destination
 * change updates the bar's selection and the layout around the content. Taps on the bar go through
 * a shared navigation helper that records the tap for tracking and keeps the back stack at most
 * one level above the start destination. When the destination changes, a constraint update slides
 * the header and bottom bar off-screen for articles and back in place elsewhere, animated over 160
 * ms. onCreate wires the listeners and window transitions, and shows the tutorial when the view
 * model reports one.
 */
package com.obnomex.app.online

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.get
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.constraintlayout.widget.ConstraintSet
import com.obnomex.app.binding.ActivityOnlineBinding
import com.obnomex.app.engine.audio.device.isActivityPortrait
import com.obnomex.app.engine.audio.device.isCompactActivity
import com.obnomex.app.managers.Avo
import com.obnomex.app.util.ui.FlipTransition
import com.obnomex.app.util.ui.ReselectListener
import net.netzindianer.lr.R

class OnlineActivity : Hilt_OnlineActivity(), View.OnClickListener {
    companion object {
        const val INITIAL_ID = 0
    }

    /**
     * Assigned in onCreate, before any listener that reads it is registered, so the later
     * force-unwraps run only after inflation.
     */
    private var binding: ActivityOnlineBinding? = null

    private var previousDestination: NavDestination? = null

    /**
     * Lazy, so the graph is read on first tap rather than at construction, when the NavController
     * has no graph yet.
     */
    private val homeDestinationId: Int by lazy {
        // Start destination of the navigation graph
        navController.graph.startDestinationId
    }

    /**
     * Returns whether the bar should show the item as selected; tracking fires before the outcome
     * is known, so failed navigations are recorded too.
     */
    private fun navigateToMenuItem(menuItem: MenuItem): Boolean {
        trackingManager.trackNavigation(
            button = menuItem.title.toString(),
            zone = Avo.Zone.FOOTER,
            typeNavigation = Avo.TypeNavigation.FOOTER_NAVIGATION
        )
        var result = true
        when (menuItem.itemId) {
            // popBackStack returns false when the start destination is not on the stack, and that
            // result becomes the return value.
            homeDestinationId -> {
                // Pop back to the start destination
                result = navController.popBackStack(homeDestinationId, false)
            }

            else -> {
                // Popping up to home, non-inclusive, before navigating keeps the stack as home
                // plus one item: from home → A → B, tapping C leaves home → C. This branch always
                // returns true.
                navController.navigate(menuItem.itemId, null, NavOptions.Builder().apply {
                    setPopUpTo(homeDestinationId, false)
                }.build(), null)
            }
        }
        return result
    }

    private fun onBottomItemSelected(menuItem: MenuItem): Boolean {
        // The only branch is else, so every selection goes to navigateToMenuItem.
        return when (menuItem.itemId) {
            else -> {
                navigateToMenuItem(menuItem)
            }
        }
    }

    private fun onBottomItemReselected(menuItem: MenuItem) {
        val currentDestination = navController.currentDestination
        // A matching id means the user is already on this tab's root; otherwise they are on a
        // deeper screen, and the tap navigates back to the tab's root.
        if (currentDestination != null && currentDestination.id == menuItem.itemId) {
            // Notify ReselectListener instance in navigationHostFragment
            navHostFragment.childFragmentManager.fragments.firstOrNull()?.let { currentFragment ->
                if (currentFragment is ReselectListener) currentFragment.onReselected(null)
            }
        } else {
            navigateToMenuItem(menuItem)
        }
    }

    override fun onLogoClick() {
        // Ask the home destination to reset to its first item
        try {
            // getBackStackEntry throws when home is not on the back stack; the catch keeps the
            // logo click working, and super still runs.
            navController
                .getBackStackEntry(R.id.navigation_home)
                .savedStateHandle
                .set("keyResetToFirstItem", true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        super.onLogoClick()
    }

    override fun onClick(v: View?) {
        when (v) {
            sectionSwitchButton -> viewModel.openEpaper(this)
            else -> super.onClick(v)
        }
    }

    private fun updateMenuSelection(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val menu = binding!!.bottomNavigationView.menu
        // Compares each menu item's id with the destination id, so only destinations that are menu
        // items count.
        val hasMenuItem = (0 until menu.size()).any { menu[it].itemId == destination.id }
        // Menu destinations and dialogs keep the matching item selected
        val singleTopLaunchMode =
            hasMenuItem || destination.label?.contains("dialog", ignoreCase = true) == true
        // For dialogs no item id matches, so nothing changes and the item of the screen under the
        // dialog stays selected.
        if (singleTopLaunchMode) {
            for (i in 0 until menu.size()) {
                val item = menu[i]
                if (item.itemId == destination.id) item.isChecked = true
            }
        } else {
            // Clear the selection of all items
            for (i in 0 until menu.size()) {
                val item = menu[i]
                // Checkability is switched off around the uncheck and restored afterwards, so the
                // item can still be selected by a later tap.
                item.isCheckable = false
                item.isChecked = false
                item.isCheckable = true
            }
        }
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        super.onDestinationChanged(controller, destination, arguments)

        // Must begin before the ConstraintSet is applied below, so the bounds changes it causes
        // are animated rather than applied at once.
        TransitionManager
            .beginDelayedTransition(
                binding!!.root,
                ChangeBounds()
                    .also {
                        it.setDuration(160)
                        // The drawer container is excluded, so only the header and bottom bar
                        // animate.
                        it.excludeTarget(R.id.drawer_container, true)
                    }
            )


        val isDialog = destination.label?.contains("dialog", ignoreCase = true) == true
        val isArticle = destination.id == R.id.fragment_article

        // Dialogs keep the layout of the screen behind them unchanged.
        if (!isDialog) {
            ConstraintSet().apply {
                clone(binding!!.constraintLayout)
                if (isArticle) {
                    // For articles the header's bottom is pinned to the layout's top and the
                    // bottom bar's top to its bottom, pushing both just outside the visible area.
                    clear(R.id.header, ConstraintSet.TOP)
                    connect(
                        R.id.header,
                        ConstraintSet.BOTTOM,
                        R.id.constraint_layout,
                        ConstraintSet.TOP
                    )

                    clear(R.id.bottom_navigation_container, ConstraintSet.BOTTOM)
                    connect(
                        R.id.bottom_navigation_container,
                        ConstraintSet.TOP,
                        R.id.constraint_layout,
                        ConstraintSet.BOTTOM
                    )

                } else {
                    // The opposite anchors are cleared first; otherwise the two constraints from
                    // the article case would remain and the views would not return.
                    clear(R.id.header, ConstraintSet.BOTTOM)
                    connect(
                        R.id.header,
                        ConstraintSet.TOP,
                        R.id.constraint_layout,
                        ConstraintSet.TOP
                    )

                    clear(R.id.bottom_navigation_container, ConstraintSet.TOP)
                    connect(
                        R.id.bottom_navigation_container,
                        ConstraintSet.BOTTOM,
                        R.id.constraint_layout,
                        ConstraintSet.BOTTOM
                    )
                }

            }.applyTo(binding!!.constraintLayout)
        }

        // Arriving at an article directly from the buy screen triggers one back press, which
        // removes the article from the screen.
        if (previousDestination?.id == R.id.fragment_buy && destination.id == R.id.fragment_article) {
            onBackPressed()
        }

        // Stored only after the check above, so the check compares against the destination before
        // this one.
        previousDestination = destination
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the default activity animation is suppressed and only
        // the window transitions set below play.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        this.binding = ActivityOnlineBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        window.apply {
            setAllowEnterTransitionOverlap(true)

            val enterTransition =
                FlipTransition(
                    1,
                    1
                )
                    .also {
                        // System bars, the action bar and the drawer are excluded, so only the
                        // content flips.
                        it.excludeTarget(androidx.appcompat.R.id.action_bar_container, true)
                        it.excludeTarget(android.R.id.statusBarBackground, true)
                        it.excludeTarget(android.R.id.navigationBarBackground, true)
                        it.excludeTarget(R.id.drawer_layout, true)
                        it.setInterpolator(AccelerateDecelerateInterpolator())
                    }

            setEnterTransition(enterTransition)

            val exitTransition =
                FlipTransition(
                    0,
                    2
                )
                    .also {
                        it.excludeTarget(androidx.appcompat.R.id.action_bar_container, true)
                        it.excludeTarget(android.R.id.statusBarBackground, true)
                        it.excludeTarget(android.R.id.navigationBarBackground, true)
                        it.excludeTarget(R.id.drawer_layout, true)
                        it.setInterpolator(AccelerateDecelerateInterpolator())
                    }

            setExitTransition(exitTransition)
        }

        // Invisible keeps the header's space in the layout while hiding it.
        binding!!.header.root.visibility = View.INVISIBLE
        binding!!.bottomNavigationView.apply {
            setOnItemSelectedListener(this@OnlineActivity::onBottomItemSelected)
            setOnItemReselectedListener(this@OnlineActivity::onBottomItemReselected)
        }

        // Registered here, so updateMenuSelection runs on each destination change alongside
        // onDestinationChanged.
        navController.addOnDestinationChangedListener(this::updateMenuSelection)

        viewModel.onlineTutorial.observe(this) { file ->
            if (!isCompactActivity() || isActivityPortrait()) {
                if (file != null) {
                    navController.navigate(R.id.action_global_fragment_tutorial, null, null, null)
                }
            }
        }
    }

}
