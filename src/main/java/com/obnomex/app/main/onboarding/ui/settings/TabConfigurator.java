/*
 * Shared, stateless tab setup strategy for TabLayoutMediator, which loads each tab's icon from the
 * context of its TabLayout.
 */
package com.obnomex.app.main.onboarding.ui.settings;

import android.widget.HorizontalScrollView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import kotlin.jvm.internal.Intrinsics;

import net.netzindianer.lr.R;

import androidx.appcompat.content.res.AppCompatResources;

// Gives every tab the selector icon and makes it non-clickable.
public final class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * The only instance, since the constructor is private; with no fields, one object can serve
     * every mediator.
     */
    public static final TabConfigurator INSTANCE;
    
    static {
        INSTANCE = new TabConfigurator();
    }

    private TabConfigurator(){};
    
    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        int i = OnBoardingSettingsFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(tab, "tab");
        HorizontalScrollView horizontalScrollView = tab.parent;
        // tab.parent is null for a tab not added to a TabLayout; with no context to load the
        // drawable from, the method throws IllegalArgumentException.
        if (horizontalScrollView != null) {
            tab.setIcon(AppCompatResources.getDrawable(horizontalScrollView.getContext(), R.drawable.shape_tab_selector));
            // A non-clickable tab view ignores taps, so the selected tab changes only through the
            // linked pager or through code.
            tab.view.setClickable(false);
            return;
        }
        throw new IllegalArgumentException("Tab not attached to a TabLayout");
    }
}
