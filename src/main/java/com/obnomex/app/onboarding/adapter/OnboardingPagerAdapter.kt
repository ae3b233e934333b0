/*
 * Supplies two onboarding pages to a ViewPager2: position 0 shows PushTopicsFragment and every
 * other position shows SectionSelectionFragment.
 */
package com.obnomex.app.onboarding.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obnomex.app.main.onboarding.ui.settings.PushTopicsFragment
import com.obnomex.app.main.onboarding.ui.settings.SectionSelectionFragment

class OnboardingPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) PushTopicsFragment() else SectionSelectionFragment()
    }
}
