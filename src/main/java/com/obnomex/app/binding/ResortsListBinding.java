/*
 * Binds the resorts list overlay: a close button and a RecyclerView from an already inflated
 * ConstraintLayout root. It checks them in that order and throws a NullPointerException naming the
 * first missing ID. FragmentHtmlResortsBinding uses it for its resorts_overlay include.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class ResortsListBinding {
    private final ConstraintLayout rootView;
    public final MaterialButton closeTocButton;
    public final RecyclerView resortsList;

    private ResortsListBinding(ConstraintLayout rootView, MaterialButton closeTocButton, RecyclerView resortsList) {
        this.rootView = rootView;
        this.closeTocButton = closeTocButton;
        this.resortsList = resortsList;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ResortsListBinding bind(View rootView) {
        int id = R.id.close_toc_button;
        MaterialButton closeTocButton = rootView.findViewById(R.id.close_toc_button);
        if (closeTocButton != null) {
            id = R.id.resorts_list;
            RecyclerView resortsList = rootView.findViewById(R.id.resorts_list);
            if (resortsList != null) {
                // The root cast throws ClassCastException if the overlay's root is not a
                // ConstraintLayout.
                return new ResortsListBinding((ConstraintLayout) rootView, closeTocButton, resortsList);
            }
        }
        // Reached when either lookup returned null; id then names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
