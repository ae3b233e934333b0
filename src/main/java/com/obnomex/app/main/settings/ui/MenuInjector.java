/*
 * Contract that MenuFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuInjector {

    void inject(MenuFragment fragment);
}
