/*
 * Component contract that PdfSearchResultsFragmentBase.inject() casts to, injecting
 * PdfSearchResultsFragment fields once on attach.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui.drawer;

public interface PdfSearchResultsFragmentInjector {

    void injectSearchResultsFragment(PdfSearchResultsFragment f);

}
