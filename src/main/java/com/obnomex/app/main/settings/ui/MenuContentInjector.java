/*
 * Contract that MenuContentFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuContentInjector {

    void inject(MenuContentFragment fragment);
}
