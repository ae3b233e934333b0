package com.obnomex.app.online.web.ui;

/**
 * Hilt base for UserRegionFragment. It keeps the web view fragment's component and injects the
 * region fragment once through UserRegionFragmentInjector, which also fills the fields of
 * WebViewFragment.
 */
public abstract class HiltUserRegionWebFragment extends WebViewFragment {
    private boolean injected = false;

    @Override
    protected void inject() {
        if (!injected) {
            injected = true;
            ((UserRegionFragmentInjector) generatedComponent()).injectUserRegionFragment((UserRegionFragment) this);
        }
    }
}
