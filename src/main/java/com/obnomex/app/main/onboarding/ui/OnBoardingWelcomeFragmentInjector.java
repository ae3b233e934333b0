/*
 * Injection entry point that fills the members of an OnBoardingWelcomeFragment.
 */
package com.obnomex.app.main.onboarding.ui;

public interface OnBoardingWelcomeFragmentInjector {
    void inject(OnBoardingWelcomeFragment onBoardingWelcomeFragment);
}
