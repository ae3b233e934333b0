/*
 * Groups one or two PageViews into one displayed spread and keeps the logical and raw page indices
 * it covers. A pair is laid out side by side, the right page drawn after translating by the left
 * page's drawn width, and per-page crossword overlays are sized to each page's drawRect. The
 * constructors also write rawPageNos and logicalPageNos into the PageViews they wrap, and hit
 * testing maps taps on the right page into that page's own coordinates.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.pdf.crossword.CrosswordController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.template.PdfMedia;

public class PdfViewPage {
	private boolean customPage = false;
	
	private int []logicalPageIdx;
	private int []logicalPageNo;
	private int []rawPageIdx;
	private Object tag;

	protected PageView leftPage = null;
	protected PageView rightPage = null;
	protected Rect bounds = new Rect();
	protected RectF boundsF = new RectF();
	protected float zoom = 1;
	protected int pageWidth;
	protected int pageHeight;	
	
	protected Rect clip = new Rect();
	protected RectF clipF = new RectF();
	
	/**
	 * hot is passed as both hot and wantsHello to each PageView; save and restore keep the
	 * right-page translation from reaching later drawing.
	 */
	public void draw(Canvas canvas, PdfView view, boolean hot, boolean hello) {
		if(rightPage == null) {
			leftPage.draw(canvas, view, hot, hot, hello);
			
			CrosswordController.PageInfo info = CrosswordController.getInstance().getPageInfo(leftPage.pageIndex);
			if(info != null) {
				info.setSize(leftPage.drawRect.width(), leftPage.drawRect.height());
				info.draw(canvas);
			}
		}
		else {
			canvas.save();
			
			leftPage.draw(canvas, view, hot, hot, hello);	
			
			CrosswordController.PageInfo info = CrosswordController.getInstance().getPageInfo(leftPage.pageIndex);
			if(info != null) {
				info.setSize(leftPage.drawRect.width(), leftPage.drawRect.height());
				info.draw(canvas);
			}
			
			canvas.translate(leftPage.drawRect.width(), 0);
			rightPage.draw(canvas, view, hot, hot, hello);
			
			info = CrosswordController.getInstance().getPageInfo(rightPage.pageIndex);
			if(info != null) {
				info.setSize(rightPage.drawRect.width(), rightPage.drawRect.height());
				info.draw(canvas);
			}
			
			canvas.restore();
		}
	}
	
		
	/**
	 * The argument is the target height; a pair's width is the sum of both fitted widths and its
	 * float height the taller of the two.
	 */
	public int layout(int pageNo) {
		pageHeight = pageNo;
		
		if(rightPage == null) {
			pageWidth = leftPage.fitToHeight(pageNo);
			bounds.set(leftPage.bounds);
			boundsF.set(leftPage.boundsF);
			
		} else {
			int fw = leftPage.fitToHeight(pageNo);
			int fw2 = rightPage.fitToHeight(pageNo);
			pageWidth = fw + fw2;
			bounds.set(0, 0, pageWidth, pageHeight);
			
			boundsF.set(0, 0, leftPage.boundsF.width() + rightPage.boundsF.width(), Math.max(leftPage.boundsF.height(), rightPage.boundsF.height()));
		}
		
		float w = boundsF.width();
		float h = boundsF.height();
		return pageWidth;	
	}
	
	/**
	 * A single left page with singleInLandscape set doubles the width first; a pair halves the
	 * width with >>1, so 1201 gives each page 600 while pageWidth stays 1201, and height is the
	 * taller fit.
	 */
	public int layoutForWidth(int pageNo, boolean singleInLandscape) {
		if(leftPage.isSinglePage() && singleInLandscape) pageNo *= 2;
		if(rightPage == null) {
			pageWidth = pageNo;
			pageHeight = leftPage.fitToWidth(pageNo);			
			boundsF.set(leftPage.boundsF);
			bounds.set(leftPage.bounds);
		} else {
			pageWidth = pageNo;
			pageNo = pageNo >> 1;
			
			pageHeight = Math.max(leftPage.fitToWidth(pageNo), rightPage.fitToWidth(pageNo));
			bounds.set(0, 0, pageWidth, pageHeight);
			
			boundsF.set(0, 0, leftPage.boundsF.width() + rightPage.boundsF.width(), Math.max(leftPage.boundsF.height(), rightPage.boundsF.height()));
		}		
		
		float w = boundsF.width();
		float h = boundsF.height();
		return pageHeight;
	}
	
	
	public PdfViewPage(PageView left, PageView right, int pageIndex) {
		// Both PageViews must be portrait, as isDoublePage judges, or construction throws.
		if(left.isSinglePage() || right.isSinglePage()) throw new IllegalArgumentException();
		leftPage = left;
		rightPage = right;
		
		// Array initializers run left to right with += applied in place: pageIndex 4 gives
		// logicalPageIdx {4, 5} and logicalPageNo {5, 6}.
		logicalPageIdx = new int[]{pageIndex, pageIndex += 1};
		logicalPageNo = new int[]{pageIndex, pageIndex += 1};
		
		// rawPageIdx holds the PageViews' own indices, while their rawPageNos receive the logical
		// indices.
		rawPageIdx = new int[]{leftPage.pageIndex, rightPage.pageIndex};
		
		leftPage.rawPageNos = new int[]{logicalPageIdx[0]};
		rightPage.rawPageNos = new int[]{logicalPageIdx[1]};
		leftPage.logicalPageNos = new int[]{logicalPageNo[0]};
		rightPage.logicalPageNos = new int[]{logicalPageNo[1]};
	}
	
	/**
	 * A portrait page fills one slot, index p and number p+1; a landscape page fills two, indices
	 * {p, p+1} and numbers {p+1, p+2}. The PageView gets these same arrays, not copies.
	 */
	public PdfViewPage(PageView single, int pageIndex) {		
		leftPage = single;		
		
		if(leftPage.isDoublePage()) {
			logicalPageIdx = new int[]{pageIndex};
			pageIndex += 1;
			logicalPageNo = new int[]{pageIndex};
			
			rawPageIdx = new int[]{leftPage.pageIndex};
		} else {
			logicalPageIdx = new int[]{pageIndex, pageIndex+1};
			pageIndex += 1;
			logicalPageNo = new int[]{pageIndex, pageIndex+1};
			
			rawPageIdx = new int[]{leftPage.pageIndex};			
		}	
		
		leftPage.rawPageNos = logicalPageIdx;
		leftPage.logicalPageNos = logicalPageNo;
	}
	
	/**
	 * Builds a spread with no PageView; all three arrays are one [-1000, pageIndex, pages...],
	 * e.g. pageIndex 7 and pages {3, 4} give [-1000, 7, 3, 4].
	 */
	public PdfViewPage(int pageIndex, int []pages, Object tag) {
		super();
		
		if(pages.length < 1) throw new IllegalArgumentException();
		
		customPage = true;
		this.tag = tag;
		logicalPageIdx = new int[pages.length + 2];
		logicalPageIdx[0] = -1000;
		logicalPageIdx[1] = pageIndex;
		System.arraycopy(pages, 0, logicalPageIdx, 2, pages.length);
		logicalPageNo = logicalPageIdx;
		
		rawPageIdx = logicalPageNo;
	}	
	
	public int[] getLogicalPageIdx() {
		return logicalPageIdx;
	}
	
	public int[] getLogicalPageNo() {
		return logicalPageNo;
	}
	
	/**
	 * Last logical index plus one, so 6 for the pair built at index 4.
	 */
	public int getLastPageNo() {
	    return logicalPageIdx[logicalPageIdx.length -1] + 1;
	}
	
	public int[] getRawPageIdx() {
		return rawPageIdx;
	}
	
	/**
	 * Converts a distance to a fraction of the left page's fit width, doubled for single pages: dx
	 * 200 with fitWidth 800 gives 0.5 for a single page and 0.25 otherwise.
	 */
	public float toPageScale(float dx) {
		if(leftPage.isSinglePage()) {
			dx *= 2;
			dx /= leftPage.fitWidth; 
		} else dx /= leftPage.fitWidth;
		
		return dx;
	}
	

	
	/**
	 * baseFragment must be a PdfPageFragment. Items come from the first raw page and, for a pair,
	 * the second, and the result is sorted by PdfMedia.ORDER.
	 */
	public List<PdfMedia.ArticleItem2> findHits(ReaderBaseFragment baseFragment, float xUnit, float yUnit) {
		int []pageNos = rawPageIdx;
		List<PdfMedia.ArticleItem2> items = new ArrayList<PdfMedia.ArticleItem2>();
		
		List<PdfMedia.ArticleItem2> hits = ((PdfPageFragment)baseFragment).getMediaEntries(pageNos[0]);
		
		if(hits != null) {
			for(int i = 0; i < hits.size(); i++) {
				PdfMedia.ArticleItem2 item = hits.get(i);
				RectF rect = item.getHitRect();
				if(rect.contains(xUnit, yUnit)) {
					items.add(item);
				}
			}
			
		}
		
		if(pageNos.length > 1) hits = ((PdfPageFragment)baseFragment).getMediaEntries(pageNos[1]);
		else hits = null;		
		
		if(hits != null) {
			for(int i = 0; i < hits.size(); i++) {
				PdfMedia.ArticleItem2 item = hits.get(i);
				RectF rect = item.getHitRect();
				// hits on the right page are relative to its own origin
				if(rect.contains(xUnit - leftPage.drawRectF.width(), yUnit)) {
					items.add(item);
				}
			}
			
		}
		
		if(!items.isEmpty()) {
			Collections.sort(items, PdfMedia.ORDER);
		}
		return items;
	}	
	
    /**
     * A custom page starts with -1000, so isBefore against one holds only when this spread's last
     * index is below -1000.
     */
    public boolean isBefore(final PdfViewPage page) {
        return logicalPageIdx[logicalPageIdx.length-1] < page.logicalPageIdx[0];
    }
    
    public boolean isCustomPage() {
    		return customPage;
    }

    @Override
    public String toString() {
        return "PdfViewPage [mIsCustomPage=" + customPage + ", mLogicalPageIdx="
                + Arrays.toString(logicalPageIdx) + ", mLogicalPageNo=" + Arrays.toString(logicalPageNo) + ", mRawPageIdx="
                + Arrays.toString(rawPageIdx) + "]";
    }
}
