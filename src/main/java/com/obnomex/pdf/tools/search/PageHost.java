package com.obnomex.pdf.tools.search;

/**
 * What a text search needs of a document: its pages and the text each one holds.
 */
public interface PageHost {

	int getPageCount();

	boolean hasTextLayer();

	/**
	 * The text of a raw page; empty when it has none.
	 */
	String getPageText(int rawPageIdx);
}
