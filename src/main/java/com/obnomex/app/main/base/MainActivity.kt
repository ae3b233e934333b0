/*
 * Base activity for the main layout, tying header buttons, a start-edge drawer and the main nav
 * host to a shared MainViewModel. Click and destination listeners are attached in onStart.
 * Navigation and deep-link observers are added in onResume and removed in onPause, so those events
 * are handled only while the activity is resumed. Navigation events go through
 * handleNavigationEvent, and onDestinationChanged backs out of the not-logged-in screen when an
 * abo is active.
 */
package com.obnomex.app.main.base

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.online.OnlineActivity
import com.obnomex.app.util.Section
import com.obnomex.app.util.ui.ReselectListener
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

/**
 * Activity base class to adopt the main layout of the app.
 */
abstract class MainActivity : NPGActivity(),
    View.OnClickListener,
    NavController.OnDestinationChangedListener {

    /**
     * Views are looked up lazily on first access, so the layout with these ids must already be set
     * when onStart first touches them.
     */
    protected val drawerLayout: DrawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }

    private val logoButton: View by lazy { findViewById<View>(R.id.logo_button) }
    protected val sectionSwitchButton: View by lazy { findViewById<View>(R.id.section_switch_button) }
    private val menuButton: View by lazy { findViewById<View>(R.id.menu_button) }
    private val closeDrawerButton: View by lazy { findViewById<View>(R.id.close_drawer_button) }

    /**
     * Matches by view identity; sectionSwitchButton also gets this listener in onStart but has no
     * branch here, so its clicks do nothing unless a subclass overrides onClick.
     */
    override fun onClick(v: View?) {
        when (v) {
            logoButton -> this.onLogoClick()
            menuButton -> this.openDrawer()
            closeDrawerButton -> this.closeDrawer()
        }
    }

    open fun onLogoClick() {
        // If popping back to navController.graph.startDestinationId returns false, the current fragment is told it
        // was reselected instead, when it supports that.
        if (!navController.popBackStack(navController.graph.startDestinationId, false)) {
            // primaryNavigationFragment is the page currently shown in the nav host, and its own
            // arguments are passed back to it.
            val currentPage = navHostFragment.childFragmentManager.primaryNavigationFragment
            if (currentPage is ReselectListener)
                currentPage.onReselected(currentPage.arguments)
        }
    }

    override val navHostFragment by lazy {
        findNavHostFragment(R.id.main_nav_host_fragment)
    }

    protected val navController by lazy {
        findNavController(R.id.main_nav_host_fragment)
    }

    protected val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A Pair value shows a dialog with the first element as text and the second as the
        // positive button label, which has no click action; other values are ignored.
        viewModel.onAppLoadedFromCache.observe(this) { event ->
            event.takeValue()?.let {
                if (it is Pair<*, *>) {
                    val title = it.first
                    val text = it.second
                    App.getInstance().getDialogFactory()
                        .createFromText(title)
                        .setPositiveButton(text, null)
                        .show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Tracking depends on the concrete subclass; other MainActivity subclasses track no
        // section.
        when (this) {
            is EpaperActivity -> viewModel.trackSection(Section.EPAPER)
            is OnlineActivity -> viewModel.trackSection(Section.ONLINE)
        }

        // Registered on every resume and removed in onPause, so observers do not pile up; a null
        // event returns before navigating or closing the drawer.
        viewModel.onNavigationEvent.observe(this) { event ->
            handleNavigationEvent(event = event ?: return@observe, navController, navHostFragment)
            // also close the drawer after navigation
            closeDrawer()
        }
        // Deep links are handled only when matchesActivity accepts this activity, and unlike
        // navigation events they leave the drawer as it is.
        viewModel.deepLinkEvents.observe(this) { event ->
            if (event.matchesActivity(this)) handleNavigationEvent(
                event = event,
                navController,
                navHostFragment
            )
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onNavigationEvent.removeObservers(this)
        viewModel.deepLinkEvents.removeObservers(this)
    }

    override fun onStart() {
        super.onStart()
        logoButton.setOnClickListener(this)
        sectionSwitchButton.setOnClickListener(this)
        menuButton.setOnClickListener(this)
        closeDrawerButton.setOnClickListener(this)
        // Removed again in onStop, so onDestinationChanged runs only while the activity is
        // started.
        navController.addOnDestinationChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        navController.removeOnDestinationChangedListener(this)
    }

    fun openDrawer() = drawerLayout.openDrawer(GravityCompat.START)
    fun closeDrawer() = drawerLayout.closeDrawer(GravityCompat.START)
    fun isDrawerOpen() = drawerLayout.isDrawerOpen(GravityCompat.START)

    fun addDrawerListener(drawerListener: DrawerLayout.DrawerListener) = drawerLayout.addDrawerListener(drawerListener)
    fun removeDrawerListener(drawerListener: DrawerLayout.DrawerListener) = drawerLayout.removeDrawerListener(drawerListener)

    /**
     * Called when the active destination in the [navController] has changed.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        if (destination.id == R.id.fragment_not_logged_in && viewModel.hasActiveAbo) {
            // Whenever the user has an abo, the above fragment should never be shown.
            onBackPressed()
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
