package com.obnomex.pdf.tools;

import com.obnomex.pdf.tools.search.TextSearchHit;

/**
 * The search as the pages draw it: the hit that is selected.
 */
public interface TextSearch {
	TextSearchHit getHit();
}
