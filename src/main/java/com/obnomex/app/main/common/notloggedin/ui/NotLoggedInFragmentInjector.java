/*
 * Member-injection entry point used by the fragment base after casting.
 */
package com.obnomex.app.main.common.notloggedin.ui;

public interface NotLoggedInFragmentInjector {
    void inject(NotLoggedInFragment fragment);
}
