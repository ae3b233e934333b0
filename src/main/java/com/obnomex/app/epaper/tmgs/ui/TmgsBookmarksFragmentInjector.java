/*
 * Component contract that TmgsFragmentBase.inject() casts to, injecting NPGTMGSBookmarksFragment
 * fields once on attach.
 */
package com.obnomex.app.epaper.tmgs.ui;

public interface TmgsBookmarksFragmentInjector {

    void injectNPGTMGSBookmarksFragment(NPGTMGSBookmarksFragment f);

}
