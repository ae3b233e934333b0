/*
 * Declares the method the font size dialog's component is cast to when the dialog injects itself.
 */
package com.obnomex.app.main.common.base;

public interface HiltFragmentInjector {
    void injectFragment(FontSizeDialog fontSizeDialog);
}
