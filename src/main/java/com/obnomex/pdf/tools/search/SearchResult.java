package com.obnomex.pdf.tools.search;

import com.obnomex.pdf.engine.PageView;

/**
 * A page on which the searched words were found, with the text around the first hit.
 */
public class SearchResult {

	protected final PageView pageView;
	protected final String phrase;
	protected final String snippet;
	protected final int hits;

	public SearchResult(PageView pageView, String phrase, String snippet, int hits) {
		this.pageView = pageView;
		this.phrase = phrase;
		this.snippet = snippet;
		this.hits = hits;
	}

	public PageView getPageView() {
		return pageView;
	}

	public String getPhrase() {
		return phrase;
	}

	public String getSnippet() {
		return snippet;
	}

	public int getHitCount() {
		return hits;
	}
}
