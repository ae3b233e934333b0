/*
 * Hosts a nested navigation controller for the settings menu together with a search field.
 * Navigation requests arrive from the activity-scoped SettingsViewModel as consumable events whose
 * Int value is a destination id, and are forwarded to the nested controller. Back presses are
 * intercepted only while the nested controller is off its start destination, and that enabled flag
 * is recomputed on every destination change. The destination, back-press and drawer listeners are
 * attached in onStart and detached in onStop, so they act only while the fragment is started.
 * Opening the drawer empties the search text and unwinds the nested stack to its start.
 */
package com.obnomex.app.main.settings.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.obnomex.app.binding.MenuBinding
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.intents.ConsumableEvent
import com.google.android.material.transition.MaterialSharedAxis
import net.netzindianer.lr.R

class MenuFragment : HiltMenuFragment(), View.OnFocusChangeListener, NavController.OnDestinationChangedListener,
    TextView.OnEditorActionListener {
    /**
     * Backing field for the view binding, non-null only between onCreateView and onDestroyView.
     */
    private var _binding: MenuBinding? = null

    private val viewModel by activityViewModels<SettingsViewModel>()
    /**
     * Resolved on first access and then cached by lazy for the lifetime of this fragment instance.
     */
    private val navHostController by lazy {
        getNavController(R.id.menu_content_nav_host_fragment)
    }

    private val drawerListener = object : DrawerLayout.SimpleDrawerListener() {
        override fun onDrawerOpened(drawerView: View) {
            // Each drawer opening starts with an empty search field.
            binding.searchInput.setText("")
            navHostController.let {
                // pop back stack down to the start destination
                while (it.currentDestination?.id != it.graph.startDestinationId) {
                    it.popBackStack()
                }
            }
        }
    }

    /**
     * Created disabled so back presses go to the activity until onDestinationChanged enables it
     * away from the start destination.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            navHostController.popBackStack()
        }
    }

    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    private inline val binding
        get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward flag true on exit and false on reenter, so the X-axis slide reverses when
        // returning to this screen.
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = MenuBinding.inflate(inflater, container, false).apply {
            searchInput.onFocusChangeListener = this@MenuFragment
            searchInput.setOnEditorActionListener(this@MenuFragment)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear all binding resources
        this._binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner so no navigation is attempted after the view is
        // destroyed; only consumed values that are Int ids trigger navigation, anything else is
        // ignored.
        viewModel.onChildNavigationEvent.observe(viewLifecycleOwner) {
            // handle navigation
            when (val navigationEvent = it) {
                is ConsumableEvent.ConsumableValue -> when (val toNavigate = navigationEvent.consumeValue()) {
                    is Int -> navHostController.navigate(toNavigate, navigationEvent.bundle, navigationEvent.navigation, navigationEvent.navOptions)
                }
            }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Focus moves to focusableView before the input clears focus, which makes onFocusChange
        // fire with hasFocus false and hide the keyboard.
        binding.focusableView.requestFocus()
        v.clearFocus()
        // Returns true for every action id, marking the editor action as handled.
        viewModel.openSearchResults(phrase = v.text.toString(), section = currentSection)
        return true
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            // hide the keyboard once the search input loses focus
            hideKeyboard(view)
        }
    }

    override fun onStart() {
        super.onStart()
        navHostController.addOnDestinationChangedListener(this)
        // Registered without a lifecycle owner, so onStop must remove it explicitly.
        requireActivity().onBackPressedDispatcher.addCallback(backPressedCallback)
        mainActivity?.addDrawerListener(drawerListener)
    }

    override fun onStop() {
        super.onStop()
        mainActivity?.removeDrawerListener(drawerListener)
        navHostController.removeOnDestinationChangedListener(this)
        backPressedCallback.remove()
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // For example, landing on the start destination sets false and back goes to the activity;
        // one screen deeper sets true and back pops the nested stack.
        backPressedCallback.isEnabled = navHostController.currentDestination?.id != navHostController.graph.startDestinationId
        // Each new destination starts scrolled to the top.
        binding.scrollView.smoothScrollTo(0, 0)
    }

    companion object {
    }
}
