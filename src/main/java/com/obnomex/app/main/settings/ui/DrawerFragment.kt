/*
 * Hosts a nested navigation graph inside the main activity's drawer and keeps back presses and
 * drawer state in step with it. The back callback is enabled while the nested graph is away from
 * its start destination or the drawer is open. At the start destination back closes the drawer,
 * and elsewhere it pops one screen. Closing the drawer unwinds the nested back stack to the start
 * destination, and navigation requests arrive from the shared SettingsViewModel as events.
 * Listeners are added in onStart and onResume and removed in the matching onStop and onPause.
 */
package com.obnomex.app.main.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.obnomex.app.binding.FragmentDrawerBinding
import com.obnomex.app.main.base.MainActivity
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.intents.ConsumableEvent
import net.netzindianer.lr.R

class DrawerFragment : HiltDrawerFragment(), NavController.OnDestinationChangedListener {

    companion object {
        const val defaultFlag = 0
    }

    private val viewModel: SettingsViewModel by activityViewModels()

    private var binding: FragmentDrawerBinding? = null

    /**
     * Resolved on first use rather than at construction; every use is in callbacks that run after
     * the view is created.
     */
    private val navController by lazy { getNavController(R.id.drawer_nav_host_fragment) }

    private val drawerListener = object : DrawerLayout.SimpleDrawerListener() {

        // While the drawer is open back must be intercepted so it closes the drawer instead of
        // leaving the screen.
        override fun onDrawerOpened(drawerView: View) {
            backCallback.isEnabled = true
        }

        override fun onDrawerClosed(drawerView: View) {
            backCallback.isEnabled = false

            // Return to the start destination once the drawer is closed
            while (navController.currentDestination?.id != navController.graph.startDestinationId) {
                navController.popBackStack()
            }
        }
    }

    /**
     * Starts enabled; onDestinationChanged and the drawer listener then recompute it, and while it
     * is disabled back goes to the activity's other handlers.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (navController.currentDestination?.id == navController.graph.startDestinationId) {
                if (checkDrawerOpen()) {
                    mainActivity?.closeDrawer()
                }
            } else {
                navController.popBackStack()
            }
        }
    }

    private fun handleNavigationEvent(event: ConsumableEvent) {
        // Only value events whose payload is an Int destination id lead to navigation; any other
        // event or payload is ignored.
        if (event is ConsumableEvent.ValueEvent<*>) {
            ((event as ConsumableEvent.ConsumableValue<*>).consumeValue() as? Int)
                ?.also { destination ->
                    navController.navigate(destination, event.bundle, event.navigation, event.navOptions)

                    // Navigating to the regions screen also opens the drawer so that the screen is
                    // visible.
                    if (destination == R.id.action_global_settings_to_regions) {
                        (activity as? MainActivity)?.openDrawer()
                    }
                }
        }
    }

    private fun checkDrawerOpen(): Boolean {
        return (mainActivity?.isDrawerOpen() == true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDrawerBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not keep the old view hierarchy after its view is
        // destroyed.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        navController.removeOnDestinationChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        navController.addOnDestinationChangedListener(this)
    }

    override fun onStart() {
        super.onStart()

        // Added in onStart and removed in onStop, so back is intercepted only while the fragment
        // is started.
        requireActivity().onBackPressedDispatcher.addCallback(backCallback)

        mainActivity?.addDrawerListener(drawerListener)
    }

    override fun onStop() {
        super.onStop()

        mainActivity?.removeDrawerListener(drawerListener)

        backCallback.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.onDrawerNavigationEvent.observe(
            viewLifecycleOwner,
            ::handleNavigationEvent
        )

        viewModel.storeCurrentSection(currentSection)
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // For example, on the start destination with the drawer closed this is false, so back
        // falls through to the activity; on any deeper screen it is true.
        backCallback.isEnabled =
            navController.currentDestination?.id != navController.graph.startDestinationId || checkDrawerOpen()
    }
}
