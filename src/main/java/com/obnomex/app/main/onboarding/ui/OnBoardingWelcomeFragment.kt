/*
 * Shows the first onboarding screen and passes its login, register and continue taps to
 * OnBoardingViewModel. The view model is scoped to the activity, so the next screens share the
 * same state and navigation. Analytics for the start of onboarding are sent from onCreate, and
 * onStart clears the active-abo flag each time the screen comes back into view.
 */
package com.obnomex.app.main.onboarding.ui

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity.START
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.Slide
import com.obnomex.app.binding.FragmentOnBoardingWelcomeBinding
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.managers.Avo.OnboardingAction
import com.obnomex.app.managers.AnalyticsTracker2
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class OnBoardingWelcomeFragment : HiltOnBoardingWelcomeFragment(), View.OnClickListener {

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    private val viewModel: OnBoardingViewModel by activityViewModels()

    private var binding: FragmentOnBoardingWelcomeBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Exit and reenter both slide toward the start with the logo excluded, so the logo stays
        // put when leaving for, or returning from, the next screen.
        exitTransition = Slide(START).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }
        reenterTransition = Slide(START).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }

        // Sent in onCreate rather than onCreateView, so returning from the back stack, which only
        // recreates the view, does not track STARTED again.
        trackingManager.trackOnboardingAction(OnboardingAction.STARTED)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentOnBoardingWelcomeBinding.inflate(inflater, container, false)

        binding!!.loginButton.setOnClickListener(this)
        binding!!.registerButton.setOnClickListener(this)

        binding!!.continueButton.apply {
            // Adds the underline flag to the existing paint flags, so the continue button is drawn
            // like a link.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@OnBoardingWelcomeFragment)
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onStart() {
        super.onStart()

        // Sets the flag to false on every start, while the login screen sets it from
        // isSmartphoneUi, so the flag follows the screen that is currently shown.
        viewModel.setHasActiveAbo(false)
    }

    override fun onClick(v: View) {
        // Matches the clicked view by comparing it with each button in the binding.
        when (v) {
            binding!!.loginButton -> viewModel.onLoginClicked()
            binding!!.registerButton -> viewModel.onRegisterClicked()
            binding!!.continueButton -> viewModel.navigateAfterAboCheck()
        }
    }
}
