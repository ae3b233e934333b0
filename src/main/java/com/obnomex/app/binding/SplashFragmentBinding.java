/*
 * Inflates the fragment_splash layout and checks that its logo and title views exist, throwing a
 * NullPointerException that names the first missing ID. Only the root is kept, so callers reach
 * the other views through getRoot().
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class SplashFragmentBinding {
    private final ConstraintLayout rootView;

    /**
     * The logo and title are verified but not stored.
     */
    private SplashFragmentBinding(ConstraintLayout rootView, AppCompatImageView splashLogo, TextView splashTitle) {
        this.rootView = rootView;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static SplashFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, so parent only supplies layout parameters. When attachToParent is
        // true, the root is added right after this, before the checks run.
        View root = inflater.inflate(R.layout.fragment_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        int id = R.id.splash_logo;
        AppCompatImageView splashLogo = root.findViewById(R.id.splash_logo);
        if (splashLogo != null) {
            id = R.id.splash_title;
            TextView splashTitle = root.findViewById(R.id.splash_title);
            if (splashTitle != null) {
                return new SplashFragmentBinding((ConstraintLayout) root, splashLogo, splashTitle);
            }
        }
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
