package com.obnomex.pdf.engine;

/**
 * A document made of several page sources, each page taken from the source that holds it.
 */
public interface DocumentSource {
	PageSource getPageSource(int pageIndex);
}
