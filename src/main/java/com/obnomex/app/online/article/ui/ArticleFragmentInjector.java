/*
 * generatedComponent's result must implement this, because HiltArticleFragment casts to it.
 */
package com.obnomex.app.online.article.ui;

public interface ArticleFragmentInjector {
   void injectArticleFragment(ArticleFragment fragment);
}
