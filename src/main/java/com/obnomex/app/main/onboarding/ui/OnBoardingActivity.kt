/*
 * Hosts the onboarding navigation graph and picks its start destination from the first
 * subscription value. No subscription goes to the welcome screen; an existing one goes straight to
 * settings. The status bar icon style follows whether a subscription is active. Navigation events
 * from the view model are forwarded to the nav controller. Destination changes fade a background
 * dim and gradient in or out. Dismissing a "loginSuccessful" info dialog asks the view model to
 * navigate after the subscription check.
 */
package com.obnomex.app.main.onboarding.ui

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.binding.OnboardingBinding
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import dagger.hilt.android.AndroidEntryPoint
import net.netzindianer.lr.R

/**
 * Welcome Activity
 * Shows all onboarding fragments
 */
@AndroidEntryPoint(NPGActivity::class)
class OnBoardingActivity : Hilt_OnBoardingActivity(),
        NavController.OnDestinationChangedListener {

    private val viewModel by viewModels<OnBoardingViewModel>()
    /**
     * Lazy, because the nav host fragment only exists after setContentView in onCreate.
     */
    private val navController: NavController by lazy {
        findNavController(R.id.on_boarding_nav_host_fragment)
    }

    /**
     * Set in onCreate and read with !!, so it must not be used before onCreate runs.
     */
    private var binding: OnboardingBinding? = null

    override fun onAttachFragment(fragment: Fragment) {
        // A fragment that is not an InfoDialogFragment yields a null tag and matches nothing. A
        // dismiss listener is added only for the "loginSuccessful" dialog.
        when ((fragment as? InfoDialogFragment)?.tag) {
            "loginSuccessful" -> {
                (fragment as InfoDialogFragment).addDismissListener(object: InfoDialogFragment.DismissListener {
                    override fun onDialogDismissed(fragment: DialogFragment) {
                        viewModel.navigateAfterAboCheck()
                    }
                })
            }
        }

        super.onAttachFragment(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = OnboardingBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        // Lays content out behind the status and navigation bars in immersive mode. setupStatusBar
        // later edits only the light-status bit of these flags.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)

        // update graph and start destination as soon as abo state is available.
        // in this case this ensures, that the settings fragment is displayed immediately if
        // an abo already exists instead of going through all the other fragments first.
        viewModel.currentAbo.observe(this) { abo ->
            val navInflater = navController.navInflater
            val graph = navInflater.inflate(R.navigation.graph_on_boarding)

            if (abo == null) {
                graph.setStartDestination(R.id.fragment_welcome)
            } else {
                graph.setStartDestination(R.id.fragment_settings)
            }
            // Example: a null subscription starts at fragment_welcome; any subscription starts at
            // fragment_settings.
            navController.setGraph(graph, null)
            // Removing the observer after the first value sets the graph only once, so later
            // subscription changes do not reset navigation.
            viewModel.currentAbo.removeObservers(this)
        }

        viewModel.hasActiveAboLive.observe(this) {
            setupStatusBar(it)
        }

        // Null events are skipped; each non-null event is handled together with this activity's
        // nav controller.
        viewModel.onNavigationEvent.observe(this) { event ->
            event?.let { handleNavigationEvent(it, navController) }
        }
    }

    /**
     * Reads the current flags so the layout flags set in onCreate survive. True ORs in the
     * light-status bit (dark icons); false ANDs with its inverse, clearing only that bit.
     */
    private fun setupStatusBar(abo: Boolean) {
        var initialValue = window.decorView.systemUiVisibility
        if (abo) {
            initialValue = initialValue or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            initialValue = initialValue and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        window.decorView.systemUiVisibility = initialValue
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so background animations run only while the activity is started.
        navController.addOnDestinationChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        navController.removeOnDestinationChangedListener(this)
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Example: on settings with a non-smartphone UI, the dim fades to 1 and the gradient to 0.
        // On a smartphone the dim stays at 0. On welcome, the dim is 0 and the gradient is 1.
        val isNotWelcome = destination.id != R.id.fragment_welcome
        binding!!.backgroundDim.animate().alpha(if (!isSmartphoneUi() && isNotWelcome) 1.0f else 0.0f).start()
        binding!!.backgroundGradient.animate().alpha(if (destination.id == R.id.fragment_welcome) 1.0f else 0.0f).start()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
