/*
 * Injection entry point that the Hilt base fragment casts its component to.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles;

public interface ArticlesFragmentComponent {
    void inject(HtmlArticleFragment articleFragment);
}
