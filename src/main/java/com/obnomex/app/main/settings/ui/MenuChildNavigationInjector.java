/*
 * Contract that MenuChildNavigationFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuChildNavigationInjector {

    void inject(MenuChildNavigationFragment fragment);
}
