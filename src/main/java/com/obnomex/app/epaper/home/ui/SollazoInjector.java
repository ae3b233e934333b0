/*
 * The Hilt component is cast to this type in SollazoFragmentBase.inject to inject a
 * SollazoFragment.
 */
package com.obnomex.app.epaper.home.ui;

public interface SollazoInjector {
    void injectSollazo(SollazoFragment fragment);
}
