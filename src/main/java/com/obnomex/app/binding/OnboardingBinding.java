/*
 * Inflates the activity_onboarding layout, which has a CoordinatorLayout root, and resolves the
 * background dim and gradient views. inflate() checks the dim view, the gradient view and the
 * onboarding nav host fragment in that order and throws a NullPointerException naming the first
 * missing ID. The nav host fragment is checked but not kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class OnboardingBinding {
    private final CoordinatorLayout rootView;
    public final View backgroundDim;
    public final View backgroundGradient;

    private OnboardingBinding(CoordinatorLayout rootView, View backgroundDim, View backgroundGradient, FragmentContainerView onBoardingNavHostFragment) {
        this.rootView = rootView;
        this.backgroundDim = backgroundDim;
        this.backgroundGradient = backgroundGradient;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static OnboardingBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches the root, for example as the
        // activity's content view.
        View root = inflater.inflate(R.layout.activity_onboarding, null, false);
        int id = R.id.background_dim;
        View backgroundDim = root.findViewById(R.id.background_dim);
        if (backgroundDim != null) {
            id = R.id.background_gradient;
            View backgroundGradient = root.findViewById(R.id.background_gradient);
            if (backgroundGradient != null) {
                id = R.id.on_boarding_nav_host_fragment;
                FragmentContainerView onBoardingNavHostFragment = root.findViewById(R.id.on_boarding_nav_host_fragment);
                if (onBoardingNavHostFragment != null) {
                    return new OnboardingBinding((CoordinatorLayout) root, backgroundDim, backgroundGradient, onBoardingNavHostFragment);
                }
            }
        }
        // Example: with the gradient missing, id is R.id.background_gradient here and its name
        // goes into the message.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
