package com.obnomex.pdf.tools;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.tools.search.PageHost;
import com.obnomex.pdf.tools.search.SearchResult;
import com.obnomex.pdf.tools.search.TextSearchHit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds words in the pages of the open issue, case-insensitively, and selects a result: its page
 * is shown and the hit marked.
 */
public class TextSearchController implements TextSearch {

	protected final PdfReaderActivity activity;
	protected final PageHost host;
	protected TextSearchHit hit;

	public TextSearchController(PdfReaderActivity activity, PageHost host) {
		this.activity = activity;
		this.host = host;
	}

	/**
	 * One result a page that holds the phrase, in page order; none for a blank phrase.
	 */
	public List<SearchResult> search(String phrase) {
		List<SearchResult> results = new ArrayList<>();
		String needle = phrase == null ? "" : phrase.trim().toLowerCase(Locale.GERMANY);
		if (needle.isEmpty()) {
			return results;
		}
		PageView[] pages = PdfReaderActivity.getPdfLib().getPageViews();
		for (int i = 0; i < host.getPageCount() && i < pages.length; i++) {
			String text = host.getPageText(i);
			String lower = text.toLowerCase(Locale.GERMANY);
			int at = lower.indexOf(needle);
			if (at < 0) {
				continue;
			}
			int hits = 0;
			for (int from = at; from >= 0; from = lower.indexOf(needle, from + needle.length())) {
				hits++;
			}
			String snippet = text.substring(Math.max(0, at - 40), Math.min(text.length(), at + needle.length() + 40)).trim();
			results.add(new SearchResult(pages[i], phrase, snippet, hits));
		}
		return results;
	}

	/**
	 * Marks the result and asks the reader to show its page.
	 */
	public void select(SearchResult result) {
		hit = result == null ? null : new TextSearchHit(result);
		if (result != null) {
			EventPoster.post("evSearchResultSelected", result);
		}
	}

	@Override
	public TextSearchHit getHit() {
		return hit;
	}
}
