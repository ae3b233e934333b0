/*
 * Forwards a click on an article row to the adapter's article interactor, passing the article id
 * captured at construction.
 */
package com.obnomex.app.epaper.overview.adapter.viewholder;

import android.view.View;

public final class ArticleClickListener implements View.OnClickListener {
    public final ResortListAdapter owner;
    public final String articleId;

    public ArticleClickListener(ResortListAdapter resortListAdapter, String str) {
        this.owner = resortListAdapter;
        this.articleId = str;
    }

    @Override
    public final void onClick(View it) {
        ResortListAdapter owner = this.owner;
        String articleId = this.articleId;
        // The interactor is read from the adapter at click time, and the id is passed on as is,
        // even if null.
        owner.getArticleInteractor().onClick(articleId);
    }
}
