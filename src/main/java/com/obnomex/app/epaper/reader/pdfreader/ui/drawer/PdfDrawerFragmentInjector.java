/*
 * Component contract that PdfDrawerFragmentBase.inject() casts to, injecting PdfDrawerFragment
 * fields once on attach.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui.drawer;

public interface PdfDrawerFragmentInjector {

    void injectDrawerFragment(PdfDrawerFragment p);

}
