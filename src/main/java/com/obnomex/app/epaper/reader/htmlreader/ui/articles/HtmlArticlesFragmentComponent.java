/*
 * Contract the Hilt base casts its component to before injecting.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles;

public interface HtmlArticlesFragmentComponent {
    void inject(HtmlArticlesFragment articlesFragment);
}
