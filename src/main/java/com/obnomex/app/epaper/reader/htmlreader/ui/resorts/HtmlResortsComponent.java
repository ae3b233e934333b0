/*
 * Contract through which the Hilt base injects a resorts fragment.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts;

public interface HtmlResortsComponent {
    void inject(HtmlResortsFragment resortsFragment);
}
