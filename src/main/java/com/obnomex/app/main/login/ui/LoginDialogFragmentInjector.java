/*
 * Injection entry point that fills the members of a LoginDialogFragment.
 */
package com.obnomex.app.main.login.ui;

public interface LoginDialogFragmentInjector {
    void inject(LoginDialogFragment loginDialogFragment);
}
