/*
 * Contract that MenuPushesFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuPushesInjector {

    void inject(MenuPushesFragment fragment);
}
