/*
 * Component contract that TmgsSearchFragmentBase.inject() casts to, injecting
 * NPGTMGSSearchFragment fields once on attach.
 */
package com.obnomex.app.epaper.tmgs.ui;

public interface TmgsSearchFragmentInjector {

    void injectNPGTMGSSearchFragment(NPGTMGSSearchFragment f);

}
