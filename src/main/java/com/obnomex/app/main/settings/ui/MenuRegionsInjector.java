/*
 * Contract that MenuRegionsFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface MenuRegionsInjector {

    void inject(MenuRegionsFragment fragment);
}
