package com.obnomex.pdf.tools.search;

import com.obnomex.pdf.engine.PageSource;
import com.obnomex.util.StringUtils;

import org.json.JSONArray;

import java.io.File;

/**
 * Searches the text index the server delivers with the issue (search.json in the issue folder:
 * an array with the text of each raw page), for issues whose pages carry no text layer.
 */
public class ServerTextSearch implements PageHost {

	public static final String INDEX_FILE = "search.json";

	protected final PageSource pdfEngine;
	protected JSONArray pages;

	public ServerTextSearch(File pdfDir, PageSource pdfEngine) {
		this.pdfEngine = pdfEngine;
		File index = new File(pdfDir, INDEX_FILE);
		try {
			pages = index.exists() ? new JSONArray(StringUtils.readFileToString(index)) : null;
		} catch (Throwable er) {
			pages = null;
		}
	}

	public boolean isAvailable() {
		return pages != null;
	}

	@Override
	public int getPageCount() {
		return pdfEngine.getPageCount();
	}

	@Override
	public boolean hasTextLayer() {
		return isAvailable();
	}

	@Override
	public String getPageText(int rawPageIdx) {
		return pages == null ? "" : pages.optString(rawPageIdx, "");
	}
}
