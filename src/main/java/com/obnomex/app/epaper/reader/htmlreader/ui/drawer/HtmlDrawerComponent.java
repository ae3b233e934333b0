/*
 * Injection contract the drawer's Hilt base casts its component to.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.drawer;

public interface HtmlDrawerComponent {
    void inject(HtmlDrawerFragment drawerFragment);
}
