/*
 * Interface for a document backend that supplies PageView objects and renders page tiles into
 * caller bitmaps, and reports readiness, file paths, cache folder and current page.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.tools.search.PageHost;

import java.io.File;

public interface PageSource extends PageHost {

	public PageView getPageView(int pageNo);
	public PageView[] getPageViews();
	public boolean isReady();
	public String getPath();
	public File getCacheDir();
	public boolean renderTile(final int pageNo, final Bitmap bm, final int tx, final int ty, 
            final int tw, final int th,
            final int pageW, final int pageH);

	public int getCurrentPage();
	public void setPageCount(int count);
	public void setDoublePageMode(boolean doublePage);
	public File getFile();
	public void close(boolean force);
}
