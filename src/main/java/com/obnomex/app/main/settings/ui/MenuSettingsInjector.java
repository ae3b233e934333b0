/*
 * Contract that MenuSettingsFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuSettingsInjector {

    void inject(MenuSettingsFragment fragment);
}
