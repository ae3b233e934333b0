/*
 * Contract that DrawerFragment's Hilt base casts its component to for injection.
 */
package com.obnomex.app.main.settings.ui;

public interface DrawerInjector {

    void inject(DrawerFragment fragment);
}
