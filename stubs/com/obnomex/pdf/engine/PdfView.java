// Stands in for the page view of the PDF rendering engine: shows the spread of its page model
// (PdfPageFragment) fitted into the view, without zoom or scrolling, drawn by the pages' own
// PdfViewPage.draw from the reader's tiles. A tap on a media item hands the hits to the reader
// (onPdfMediaClick), a tap on a crossword cell of the page puts the cell input (CellInputController)
// over it, any other tap shows or hides the reader's overlay; a long press goes to
// pdfViewLongPressOverride, and where the reader leaves it, starts cut mode: the reader's cut bar shows.
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.crossword.CellInputController;
import com.obnomex.pdf.crossword.CrosswordController;
import com.obnomex.pdf.puzzle.PuzzleSpec;

import app.template.PdfMedia;

import net.netzindianer.lr.R;

import java.util.ArrayList;
import java.util.List;

public class PdfView extends View {

	public final List<GalleryRect> galleryRects = new ArrayList<>();
	protected ReaderBaseFragment pageModel;
	protected boolean alignLeft = false;
	protected float offsetX;
	protected float offsetY;
	protected final GestureDetector gestures;
	protected CellInputController cellInput;

	public PdfView(Context context) {
		this(context, null);
	}

	public PdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return onTap(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PdfReaderActivity activity = PdfReaderActivity.get();
				if (activity != null && !activity.pdfViewLongPressOverride(PdfView.this)) {
					View cutBar = activity.findViewById(R.id.pdfReaderCutModeOverlay);
					if (cutBar != null) {
						cutBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void setPageModel(ReaderBaseFragment pageModel) {
		this.pageModel = pageModel;
		postInvalidate();
	}

	public void setAlignLeft(boolean alignLeft) {
		this.alignLeft = alignLeft;
	}

	public TileManager getTileManager() {
		PdfReaderActivity activity = PdfReaderActivity.get();
		return activity == null ? null : activity.getTileManager();
	}

	public List<PdfMedia.ArticleItem2> getPdfItems(int rawPageIdx) {
		return pageModel instanceof PdfPageFragment ? ((PdfPageFragment) pageModel).getMediaEntries(rawPageIdx) : null;
	}

	public void addGalleryRect(GalleryRect galleryRect) {
		galleryRects.add(galleryRect);
	}

	public boolean isScrolling() {
		return false;
	}

	public boolean isFlinging() {
		return false;
	}

	/**
	 * There is no cut mode to leave; the page is drawn again.
	 */
	public void dismissCutMenu() {
		postInvalidate();
	}

	/**
	 * The left page of the spread shown.
	 */
	public PageView getMainLayer() {
		PdfViewPage page = pageModel == null ? null : pageModel.getViewPage2();
		return page == null ? null : page.leftPage;
	}

	/**
	 * What the view shows, as a bitmap.
	 */
	public Bitmap getThumbnail() {
		Bitmap bm = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bm));
		return bm;
	}

	protected PdfViewPage layoutPage() {
		PdfViewPage page = pageModel == null ? null : pageModel.getViewPage2();
		if (page == null || getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		if (page.layoutForWidth(getWidth(), false) > getHeight()) {
			page.layout(getHeight());
		}
		page.leftPage.setZoom(1, false);
		if (page.rightPage != null) {
			page.rightPage.setZoom(1, false);
		}
		offsetX = alignLeft ? 0 : (getWidth() - page.bounds.width()) / 2f;
		offsetY = (getHeight() - page.bounds.height()) / 2f;
		return page;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		PdfViewPage page = layoutPage();
		if (page == null) {
			return;
		}
		canvas.save();
		canvas.translate(offsetX, offsetY);
		page.draw(canvas, this, pageModel.isCurrentPage(), false);
		canvas.restore();
	}

	protected boolean onTap(float x, float y) {
		PdfViewPage page = pageModel == null ? null : pageModel.getViewPage2();
		PdfReaderActivity activity = PdfReaderActivity.get();
		if (page == null || activity == null) {
			return false;
		}
		CrosswordController.PageInfo crossword = CrosswordController.getInstance().getPageInfo(page.leftPage.pageIndex);
		PuzzleSpec.Cell cell = crossword == null ? null : crossword.cellAt(x - offsetX, y - offsetY);
		if (cell != null && getParent() instanceof ViewGroup) {
			if (cellInput == null) {
				cellInput = new CellInputController((ViewGroup) getParent());
			}
			cellInput.setupPage(new int[]{page.leftPage.pageIndex});
			cellInput.setupCurrentScroll(offsetX, offsetY);
			cellInput.activateKeyboardForCell(cell, true, null);
			invalidate();
			return true;
		}
		List<PdfMedia.ArticleItem2> hits = page.findHits(pageModel, x - offsetX, y - offsetY);
		if (!hits.isEmpty() && activity.onPdfMediaClick(hits)) {
			return true;
		}
		if (pageModel.isOverlayShown2()) {
			pageModel.hideOverlay2();
		} else {
			pageModel.showOverlay2();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
