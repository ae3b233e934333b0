/*
 * Hosts the onboarding pager, where pages change only through the next button and the back key,
 * never by swiping. The view model lives in the activity's store, so its hasActiveAbo and
 * currentAbo state is shared with the other onboarding fragments. Both a page change and a
 * currentAbo emission recompute whether the back callback is enabled. onStart registers that
 * callback and the page listener, and onStop removes them, so they act only while the fragment is
 * started. Next moves from page 0 to page 1 and, on page 1, tracks completion and calls
 * finishOnBoarding; skip tracks abandonment and calls finishOnBoarding from any page.
 */
package com.obnomex.app.main.onboarding.ui.settings

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.viewpager2.widget.ViewPager2
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.tabs.TabLayoutMediator
import com.obnomex.app.binding.OnBoardingSettingsBinding
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.managers.Avo.OnboardingAction
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.onboarding.adapter.OnboardingPagerAdapter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class OnBoardingSettingsFragment : HiltOnBoardingSettingsFragment(), View.OnClickListener
{
    companion object
    {
        // Index of the first page; updateBackCallback compares the current position against it.
        const val DEFAULT_INDEX: Int = 0

        // Back handling is only taken over past the first page or while an abo is active
        private fun OnBoardingSettingsFragment.updateBackCallback(index: Int)
        {
            // Example: on page 0 with no active abo this is false, so back presses go to other
            // dispatcher callbacks or the activity default; on page 1 it is true regardless of the
            // abo.
            backPressCallback.isEnabled = index != DEFAULT_INDEX || viewModel.hasActiveAbo
        }

        // Valid only between onCreateView and onDestroyView, because _binding is cleared in
        // onDestroyView; access outside that window throws NullPointerException.
        private val OnBoardingSettingsFragment.binding
            get() = _binding!!

        private val OnBoardingSettingsFragment.viewModel
            get() = viewModelDelegate.value
    }

    private var _binding: OnBoardingSettingsBinding? = null

    // Resolved from the activity's ViewModelStore and factory, so every fragment that builds its
    // delegate this way gets the same OnBoardingViewModel instance.
    private val viewModelDelegate = createViewModelLazy(OnBoardingViewModel::class, { requireActivity().viewModelStore }, { requireActivity().defaultViewModelCreationExtras }, { requireActivity().defaultViewModelProviderFactory })

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    // Built once per fragment instance and reused when the view is recreated.
    private val pagerAdapter by lazy { OnboardingPagerAdapter(this) }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback()
    {
        override fun onPageSelected(position: Int)
            {
            updateBackCallback(position)
            // Scroll back to the top for the newly selected page
            binding.nestedScrollView.smoothScrollTo(0, 0)
        }
    }

    private val backPressCallback = object : OnBackPressedCallback(false)
    {
        override fun handleOnBackPressed()
        {
            val currentIndex = binding.viewPager.currentItem

            // On page 0 with an active abo the activity is finished; on page 0 without one this
            // branch does nothing, though updateBackCallback keeps the callback disabled in that
            // state.
            if (currentIndex > 0)
            {
                binding.viewPager.setCurrentItem(currentIndex - 1, true)
            }
            else if (viewModel.hasActiveAbo)
            {
                requireActivity().finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Content enters from the end and leaves toward the start; the logo is excluded from both
        // slides so it stays put while pages move.
        enterTransition = Slide(Gravity.END).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }
        exitTransition = Slide(Gravity.START).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        _binding = OnBoardingSettingsBinding.inflate(inflater, container, false).apply {
            viewPager.apply {
                adapter = pagerAdapter
                // With swiping off, the only page changes are the setCurrentItem calls in onClick
                // and in the back callback.
                isUserInputEnabled = false
                // ViewPager2 draws its pages with an internal RecyclerView as its first child; the
                // safe cast leaves overscroll alone if that child is something else.
                getChildAt(0).let { it as? RecyclerView }?.apply {
                    overScrollMode = View.OVER_SCROLL_NEVER
                }
            }
            TabLayoutMediator(dotsTabLayout, viewPager, TabConfigurator.INSTANCE).attach()
            nextButton.setOnClickListener(this@OnBoardingSettingsFragment)
            skipButton.let {
                it.setOnClickListener(this@OnBoardingSettingsFragment)
                // Bitwise or adds the underline to whatever paint flags the button already has.
                it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        }
        return binding.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        _binding = null
    }

    override fun onStart()
    {
        super.onStart()

        // Added without a lifecycle owner, so it stays registered until the remove() call in
        // onStop.
        requireActivity().onBackPressedDispatcher.addCallback(backPressCallback)
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // Runs on every start, before any page change or currentAbo emission recomputes the back
        // callback's enabled state.
        viewModel.setHasActiveAbo(isSmartphoneUi)
    }

    override fun onStop()
    {
        super.onStop()

        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        backPressCallback.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Each emission re-runs updateBackCallback for the current page, so the back behaviour
        // follows abo changes even when the page stays the same.
        viewModel.currentAbo.observe(viewLifecycleOwner) {
            updateBackCallback(binding.viewPager.currentItem)
        }
    }

    override fun onClick(v: View)
    {
        when (v)
        {
            binding.nextButton ->
            {
                val currentIndex = binding.viewPager.currentItem

                // Any index other than 0 or 1 makes the next button do nothing.
                when (currentIndex)
                {
                    0 ->
                    {
                        binding.viewPager.setCurrentItem(currentIndex + 1, true)
                    }
                    1 ->
                    {
                        trackingManager.trackOnboardingAction(OnboardingAction.COMPLETED)
                        viewModel.finishOnBoarding()
                    }
                }
            }
            binding.skipButton ->
            {
                trackingManager.trackOnboardingAction(OnboardingAction.ABANDONED)
                viewModel.finishOnBoarding()
            }
        }
    }
}
