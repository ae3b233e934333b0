package com.obnomex.pdf.engine;

/**
 * The page a PdfView shows and the reader state it needs.
 */
public interface ReaderBaseFragment {

	PdfViewPage getViewPage2();

	boolean isCurrentPage();

	boolean isOverlayShown2();

	void showOverlay2();

	void hideOverlay2();
}
