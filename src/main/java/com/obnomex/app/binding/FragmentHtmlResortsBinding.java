/*
 * Inflates the fragment_html_resorts layout and resolves its views into a typed holder. inflate()
 * checks each required view in a fixed order, keeping the current ID in id, and throws a
 * NullPointerException naming the first one missing. Three included layouts are wrapped in their
 * own bindings: the progress bar, the resorts overlay and the toolbar. The mini player and
 * navigation container are required but not kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import net.netzindianer.lr.R;

public final class FragmentHtmlResortsBinding {
    private final ConstraintLayout rootView;
    public final PpdProgressBinding ppdProgress;
    public final ResortsListBinding resortsOverlay;
    public final ViewPager2 resortsViewPager;
    public final TabLayout tabLayout;
    public final MaterialButton tocButton;
    public final NavBarBinding toolbarLayout;

    /**
     * Takes every resolved view, but miniPlayer and navigationContainer are dropped after the
     * existence check in inflate().
     */
    private FragmentHtmlResortsBinding(ConstraintLayout rootView, FragmentContainerView miniPlayer, ConstraintLayout navigationContainer, PpdProgressBinding ppdProgress, ResortsListBinding resortsOverlay, ViewPager2 resortsViewPager, TabLayout tabLayout, MaterialButton tocButton, NavBarBinding toolbarLayout) {
        this.rootView = rootView;
        this.ppdProgress = ppdProgress;
        this.resortsOverlay = resortsOverlay;
        this.resortsViewPager = resortsViewPager;
        this.tabLayout = tabLayout;
        this.tocButton = tocButton;
        this.toolbarLayout = toolbarLayout;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentHtmlResortsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated with attachToParent false, so parent only supplies layout parameters
        // here; attaching is done explicitly below.
        View root = inflater.inflate(R.layout.fragment_html_resorts, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must be non-null. Attaching happens before the view
            // checks, so a missing view throws after the root has already been added to parent.
            parent.addView(root);
        }
        int id = R.id.mini_player;
        FragmentContainerView miniPlayer = root.findViewById(R.id.mini_player);
        if (miniPlayer != null) {
            id = R.id.navigation_container;
            ConstraintLayout navigationContainer = root.findViewById(R.id.navigation_container);
            if (navigationContainer != null) {
                id = R.id.ppd_progress_bar;
                View ppdProgress = root.findViewById(R.id.ppd_progress_bar);
                if (ppdProgress != null) {
                    // The included progress layout is wrapped by PpdProgressBinding and exposed as
                    // ppdProgress.
                    PpdProgressBinding ppdProgressBinding = PpdProgressBinding.bind(ppdProgress);
                    id = R.id.resorts_overlay;
                    View resortsOverlay = root.findViewById(R.id.resorts_overlay);
                    if (resortsOverlay != null) {
                        ResortsListBinding resortsListBinding = ResortsListBinding.bind(resortsOverlay);
                        id = R.id.resorts_view_pager;
                        ViewPager2 resortsViewPager = root.findViewById(R.id.resorts_view_pager);
                        if (resortsViewPager != null) {
                            id = R.id.tab_layout;
                            TabLayout tabLayout = root.findViewById(R.id.tab_layout);
                            if (tabLayout != null) {
                                id = R.id.toc_button;
                                MaterialButton tocButton = root.findViewById(R.id.toc_button);
                                if (tocButton != null) {
                                    // The toolbar ID maps to the toolbarLayout field, wrapped by
                                    // NavBarBinding.
                                    id = R.id.toolbar;
                                    View toolbar = root.findViewById(R.id.toolbar);
                                    if (toolbar != null) {
                                        NavBarBinding navBarBinding = NavBarBinding.bind(toolbar);
                                        return new FragmentHtmlResortsBinding((ConstraintLayout) root, miniPlayer, navigationContainer, ppdProgressBinding, resortsListBinding, resortsViewPager, tabLayout, tocButton, navBarBinding);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if tab_layout is absent, id was last set to R.id.tab_layout, so the message
        // ends with that resource's name.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
