// Stands in for the page-by-page source of the PDF rendering engine: the pages of an issue folder
// listed in its PagesMap, each page its own PDF file that arrives by page-by-page download. A page
// has the size of its "Box"; a tile of a page that is there renders plain white, of one still
// missing plain gray; the text for search comes from the page's own PDF.
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.pdf.PdfPPDService;

import java.io.File;

public class PpdPageSource implements PageSource {

	protected final File dir;
	protected final DocumentPages pages;
	protected PageView[] pageViews = new PageView[0];
	protected PDFCore[] pageCores = new PDFCore[0];
	protected int currentPage = 0;
	protected boolean doublePageMode = false;

	public PpdPageSource(File dir) {
		this.dir = dir;
		this.pages = PdfPPDService.loadPagesMap(dir);
		if (pages != null) {
			pageViews = new PageView[pages.getPageCount()];
			pageCores = new PDFCore[pages.getPageCount()];
			for (int i = 0; i < pageViews.length; i++) {
				DocumentPages.PdfPage page = pages.pageAt(i);
				int w = page.bounds == null ? 0 : page.bounds.width();
				int h = page.bounds == null ? 0 : page.bounds.height();
				pageViews[i] = new PageView(this, i, w, h);
			}
		}
	}

	public int getPpdPageIdx(int rawPageIdx) {
		return rawPageIdx >= 0 && rawPageIdx < pageViews.length ? rawPageIdx : -1;
	}

	public boolean isPpdPageReady(int ppdPageIdx) {
		return ppdPageIdx < 0 || ppdPageIdx >= pageViews.length || pages.getCachedFlags()[ppdPageIdx];
	}

	public void setPpdReady(boolean[] ready) {
		boolean[] flags = pages.getCachedFlags();
		System.arraycopy(ready, 0, flags, 0, Math.min(ready.length, flags.length));
	}

	protected synchronized PDFCore core(int pageNo) {
		if (pageNo < 0 || pageNo >= pageCores.length || !isPpdPageReady(pageNo)) {
			return null;
		}
		if (pageCores[pageNo] == null) {
			pageCores[pageNo] = new PDFCore(pages.pageAt(pageNo).pdfFile.getAbsolutePath(), 1);
		}
		return pageCores[pageNo];
	}

	@Override
	public int getPageCount() {
		return pageViews.length;
	}

	@Override
	public boolean hasTextLayer() {
		return isReady();
	}

	@Override
	public String getPageText(int rawPageIdx) {
		PDFCore core = core(rawPageIdx);
		return core == null ? "" : core.getPageText(0);
	}

	@Override
	public PageView getPageView(int pageNo) {
		return pageViews[pageNo];
	}

	@Override
	public PageView[] getPageViews() {
		return pageViews;
	}

	@Override
	public boolean isReady() {
		return pages != null && pageViews.length > 0;
	}

	@Override
	public String getPath() {
		return dir.getAbsolutePath();
	}

	/**
	 * The page list; its folder is the issue folder.
	 */
	@Override
	public File getFile() {
		return new File(dir, "PagesMap.json");
	}

	@Override
	public File getCacheDir() {
		return new File(dir, PdfPPDService.DIR_NAME);
	}

	@Override
	public boolean renderTile(int pageNo, Bitmap bm, int tx, int ty, int tw, int th, int pageW, int pageH) {
		if (bm == null || pageNo < 0 || pageNo >= pageViews.length) {
			return false;
		}
		bm.eraseColor(isPpdPageReady(pageNo) ? Color.WHITE : Color.LTGRAY);
		return true;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public void setPageCount(int count) {
	}

	@Override
	public void setDoublePageMode(boolean doublePage) {
		doublePageMode = doublePage;
	}

	@Override
	public synchronized void close(boolean force) {
		for (PDFCore core : pageCores) {
			if (core != null) core.close(force);
		}
	}
}
