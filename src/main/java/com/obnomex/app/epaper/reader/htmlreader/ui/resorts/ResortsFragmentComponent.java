/*
 * Contract the resort fragment's Hilt base casts its component to.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts;

public interface ResortsFragmentComponent {
    void inject(HtmlResortFragment resortFragment);
}
