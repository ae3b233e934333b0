/*
 * Inflates the activity_epaper layout and resolves its child views into a typed holder. inflate()
 * looks up each required view in a fixed order and keeps the last tried ID in id. The first lookup
 * that returns null drops out of the nested checks and throws a NullPointerException naming that
 * resource. The constraint layout, drawer container, header and main nav host fragment must be
 * present but are not kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.netzindianer.lr.R;

public final class ActivityEpaperBinding {
    private final DrawerLayout rootView;
    public final FrameLayout bottomNavigationContainer;
    public final BottomNavigationView bottomNavigationView;
    public final View focusableView;

    /**
     * Receives every resolved view but stores only four; the others are passed in only because
     * inflate() has already checked that they exist.
     */
    private ActivityEpaperBinding(DrawerLayout rootView, FrameLayout bottomNavigationContainer, BottomNavigationView bottomNavigationView, ConstraintLayout constraintLayout, FragmentContainerView drawerContainer, DrawerLayout drawerLayout, View focusableView, HeaderBinding header, FragmentContainerView mainNavHostFragment) {
        this.rootView = rootView;
        this.bottomNavigationContainer = bottomNavigationContainer;
        this.bottomNavigationView = bottomNavigationView;
        this.focusableView = focusableView;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityEpaperBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must attach the returned root
        // itself, for example as the activity's content view.
        View root = inflater.inflate(R.layout.activity_epaper, null, false);
        // id always holds the ID currently being looked up, so the message below names the first
        // missing view; for example, if the header is absent, id equals R.id.header when the
        // checks fall through.
        int id = R.id.bottom_navigation_container;
        FrameLayout bottomNavigationContainer = root.findViewById(R.id.bottom_navigation_container);
        if (bottomNavigationContainer != null) {
            id = R.id.bottom_navigation_view;
            BottomNavigationView bottomNavigationView = root.findViewById(R.id.bottom_navigation_view);
            if (bottomNavigationView != null) {
                id = R.id.constraint_layout;
                ConstraintLayout constraintLayout = root.findViewById(R.id.constraint_layout);
                if (constraintLayout != null) {
                    id = R.id.drawer_container;
                    FragmentContainerView drawerContainer = root.findViewById(R.id.drawer_container);
                    if (drawerContainer != null) {
                        // The root itself is the drawer layout, so it is cast rather than looked
                        // up; a root of another type throws ClassCastException here.
                        DrawerLayout drawerLayout = (DrawerLayout) root;
                        id = R.id.focusable_view;
                        View focusableView = root.findViewById(R.id.focusable_view);
                        if (focusableView != null) {
                            id = R.id.header;
                            View header = root.findViewById(R.id.header);
                            if (header != null) {
                                // The header include is wrapped by HeaderBinding, which throws its
                                // own NullPointerException if one of its inner views is missing.
                                HeaderBinding headerBinding = HeaderBinding.bind(header);
                                id = R.id.main_nav_host_fragment;
                                FragmentContainerView mainNavHostFragment = root.findViewById(R.id.main_nav_host_fragment);
                                if (mainNavHostFragment != null) {
                                    return new ActivityEpaperBinding((DrawerLayout) root, bottomNavigationContainer, bottomNavigationView, constraintLayout, drawerContainer, drawerLayout, focusableView, headerBinding, mainNavHostFragment);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the integer ID into
        // its package:type/name form for the message.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
