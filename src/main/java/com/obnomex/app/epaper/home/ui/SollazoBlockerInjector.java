/*
 * SollazoBlockerFragmentBase casts its Hilt component to this type to inject a
 * SollazoBlockerFragment.
 */
package com.obnomex.app.epaper.home.ui;

public interface SollazoBlockerInjector {
    void injectSollazoBlocker(SollazoBlockerFragment fragment);
}
