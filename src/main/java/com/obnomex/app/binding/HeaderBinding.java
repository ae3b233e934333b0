/*
 * Binds the header views from an already inflated ConstraintLayout root; ActivityEpaperBinding
 * uses it for its header include. bind() checks the divider, logo, menu and section switch in that
 * order and throws a NullPointerException naming the first missing ID.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

/**
 * Binding for the header. Only the root and headerDivider are kept, but the logo, menu and section
 * switch buttons must also exist.
 */
public final class HeaderBinding {
    private final ConstraintLayout rootView;

    public final View headerDivider;

    /**
     * The logo, menu and section switch arguments are not stored.
     */
    private HeaderBinding(ConstraintLayout rootView, View headerDivider, AppCompatImageView logoButton, MaterialButton menuButton, MaterialButton sectionSwitchButton) {
        this.rootView = rootView;
        this.headerDivider = headerDivider;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * id tracks the lookup in progress; for example, with the menu button absent, the checks fall
     * through with id equal to R.id.menu_button.
     */
    public static HeaderBinding bind(View rootView) {
        int id = R.id.header_divider;
        View headerDivider = rootView.findViewById(R.id.header_divider);
        if (headerDivider != null) {
            id = R.id.logo_button;
            AppCompatImageView logoButton = rootView.findViewById(R.id.logo_button);
            if (logoButton != null) {
                id = R.id.menu_button;
                MaterialButton menuButton = rootView.findViewById(R.id.menu_button);
                if (menuButton != null) {
                    id = R.id.section_switch_button;
                    MaterialButton sectionSwitchButton = rootView.findViewById(R.id.section_switch_button);
                    if (sectionSwitchButton != null) {
                        // The root must be a ConstraintLayout, or this cast throws
                        // ClassCastException.
                        return new HeaderBinding((ConstraintLayout) rootView, headerDivider, logoButton, menuButton, sectionSwitchButton);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
