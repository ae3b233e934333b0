/*
 * Binds the font size control's decrease and increase buttons from an already inflated
 * MaterialCardView root. bind() checks the buttons in that order and throws a NullPointerException
 * naming the first missing ID.
 */
package com.obnomex.app.binding;

import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class FontSizeControlBinding {
    public final MaterialButton decreaseFontSizeButton;
    public final MaterialButton increaseFontSizeButton;

    /**
     * The card root is accepted but not stored, so the class exposes only the two buttons.
     */
    private FontSizeControlBinding(MaterialCardView rootView, MaterialButton decreaseFontSizeButton, MaterialButton increaseFontSizeButton) {
        this.decreaseFontSizeButton = decreaseFontSizeButton;
        this.increaseFontSizeButton = increaseFontSizeButton;
    }

    public static FontSizeControlBinding bind(View rootView) {
        int id = R.id.decrease_font_size_button;
        MaterialButton decreaseFontSizeButton = rootView.findViewById(R.id.decrease_font_size_button);
        if (decreaseFontSizeButton != null) {
            id = R.id.increase_font_size_button;
            MaterialButton increaseFontSizeButton = rootView.findViewById(R.id.increase_font_size_button);
            if (increaseFontSizeButton != null) {
                // A root that is not a MaterialCardView fails this cast with a ClassCastException.
                return new FontSizeControlBinding((MaterialCardView) rootView, decreaseFontSizeButton, increaseFontSizeButton);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
