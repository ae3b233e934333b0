/*
 * Binds a SwipeRefreshLayout root and the NPGNestedWebView inside it. The root itself serves as
 * the swipe refresh layout, so only the web view is looked up, and its absence throws a
 * NullPointerException naming R.id.web_view.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.app.util.web.ui.NPGNestedWebView;

import net.netzindianer.lr.R;

public final class SwipeWebBinding {
    private final SwipeRefreshLayout rootView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final NPGNestedWebView webView;

    private SwipeWebBinding(SwipeRefreshLayout rootView, SwipeRefreshLayout swipeRefreshLayout, NPGNestedWebView webView) {
        this.rootView = rootView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.webView = webView;
    }

    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    public static SwipeWebBinding bind(View rootView) {
        // Casting the root throws ClassCastException if it is not a SwipeRefreshLayout; rootView
        // and swipeRefreshLayout then refer to the same object.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

        NPGNestedWebView webView = rootView.findViewById(R.id.web_view);
        if (webView == null) {
            String missingId = rootView.getResources().getResourceName(R.id.web_view);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new SwipeWebBinding((SwipeRefreshLayout) rootView, swipeRefreshLayout, webView);
    }
}
