/*
 * Binds a progress bar frame and an NPGNestedWebView from an already inflated ConstraintLayout
 * root. It checks them in that order and throws a NullPointerException that names the first
 * missing ID. The root and both views are kept.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.app.util.web.ui.NPGNestedWebView;

import net.netzindianer.lr.R;

public final class NPGWebViewBinding {
    private final ConstraintLayout rootView;
    public final FrameLayout progressBar;
    public final NPGNestedWebView webView;

    private NPGWebViewBinding(ConstraintLayout rootView, FrameLayout progressBar, NPGNestedWebView webView) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Shares R.id.progress_bar and R.id.web_view with WebViewBinding, but the view under
     * R.id.web_view must be an NPGNestedWebView or the assignment throws ClassCastException.
     */
    public static NPGWebViewBinding bind(View rootView) {
        int id = R.id.progress_bar;
        FrameLayout progressBar = rootView.findViewById(R.id.progress_bar);
        if (progressBar != null) {
            id = R.id.web_view;
            NPGNestedWebView webView = rootView.findViewById(R.id.web_view);
            if (webView != null) {
                return new NPGWebViewBinding((ConstraintLayout) rootView, progressBar, webView);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
