/*
 * Inflates the activity_html_reader layout and checks for its drawer container and nav host
 * fragment, throwing a NullPointerException that names the first missing ID. Only the root and the
 * drawer layout are kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class HtmlReaderBinding {
    private final DrawerLayout rootView;
    /**
     * Same object as rootView, since inflate() casts the root to DrawerLayout for both.
     */
    public final DrawerLayout drawerLayout;

    private HtmlReaderBinding(DrawerLayout rootView, FragmentContainerView drawerContainer, DrawerLayout drawerLayout, FragmentContainerView htmlNavHostFragment) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static HtmlReaderBinding inflate(LayoutInflater inflater) {
        // No parent is given and nothing is attached; the caller places the returned root itself.
        View root = inflater.inflate(R.layout.activity_html_reader, null, false);
        int id = R.id.drawer_container;
        FragmentContainerView drawerContainer = root.findViewById(R.id.drawer_container);
        if (drawerContainer != null) {
            DrawerLayout drawerLayout = (DrawerLayout) root;
            id = R.id.html_nav_host_fragment;
            FragmentContainerView htmlNavHostFragment = root.findViewById(R.id.html_nav_host_fragment);
            if (htmlNavHostFragment != null) {
                return new HtmlReaderBinding((DrawerLayout) root, drawerContainer, drawerLayout, htmlNavHostFragment);
            }
        }
        // Reached only when a lookup returned null.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
