/*
 * Holds one PDF page's native size and its on-screen layout, and paints it from cached bitmap
 * tiles plus media and search overlays. fitToHeight or fitToWidth must run first to fill the view
 * size and bounds, then setZoom derives drawRect, the area draw paints into; while drawRect is
 * empty, draw returns before painting. rawPageNos and logicalPageNos are filled in by the
 * PdfViewPage that wraps this page.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.tools.TextSearch;
import com.obnomex.pdf.tools.search.TextSearchHit;

import java.util.List;

import app.template.media.items.MediaDrawer;
import app.template.media.items.MediaRegistry;
import app.template.PdfMedia;
import net.netzindianer.lr.R;

public class PageView {
	protected static Paint grayPaint;
	protected int pageWidth;
	protected int pageHeight;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Unrounded fit size, while viewWidth and viewHeight hold the truncated integers: a 595x842
	 * page fitted to height 1000 has fitWidth about 706.65 and viewWidth 706.
	 */
	protected float fitWidth;
	protected float fitHeight;
	protected Rect bounds = new Rect();
	protected RectF boundsF = new RectF();
	protected float zoom = 1;
	protected boolean zoomed = false;
	/**
	 * Page area scaled by zoom; drawRectF keeps the fractional version used to place overlays and
	 * search hits.
	 */
	protected Rect drawRect = new Rect();
	protected RectF drawRectF = new RectF();
	protected Paint bitmapPaint = new Paint();
	protected Paint fitPaint = new Paint();
	protected Paint richPaint = new Paint();
	protected Rect clipRect = new Rect();
	protected int pageIndex;
	protected PageSource source = null;
	protected DocumentSource documentSource = null;
	protected int []rawPageNos;
	protected int []logicalPageNos;
	
	static {
		grayPaint = new Paint();
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStyle(Style.FILL);
	}
	
	public PageView(PageSource source, int pageIndex, int pageWidth, int pageHeight) {
		this.source = source;
		this.pageIndex = pageIndex;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		fitPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);        
	}
	
	public PageView(DocumentSource documentSource, int pageIndex, int pageWidth,
			int pageHeight) {
		this.source = null;
		this.documentSource = documentSource;
		this.pageIndex = pageIndex;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		fitPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);        
	}

	
	private void updateBounds() {
		boundsF.left = 0;
		boundsF.top = 0;
		boundsF.right = fitWidth;
		boundsF.bottom = fitHeight;
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = viewWidth;
		bounds.bottom = viewHeight;
	}
	
	/**
	 * hot picks tile priority 5 over 1 and allows detail tiles when zoomed, wantsHello calls
	 * removeTile for the page before a new page-sized tile is queued, and hello picks fitPaint,
	 * which does not set bitmap filtering, over bitmapPaint.
	 */
	public void draw(Canvas canvas, PdfView view, boolean hot, boolean wantsHello, boolean hello) {
		TileManager tileMgr = view.getTileManager();
		if(tileMgr == null) return;
		
		TileManager.Tile fallback = tileMgr.findFallbackTile(pageIndex, view);
		int targetWidth = bounds.width();
		int targetHeight = bounds.height();
		
		TileManager.Tile naturalTile = null;
		
		try {		
			// The page-sized tile is keyed by page, priority and current bounds size, so a
			// relayout to a new size misses the cache and queues a fresh tile; failures are only
			// logged so drawing goes on.
			String key = tileMgr.tileKey(pageIndex, hot ? 5L : 1L, targetWidth, targetHeight);
			naturalTile = tileMgr.tileCache.get(key);
			if(naturalTile == null) {
				if(wantsHello) tileMgr.removeTile(pageIndex);
				TileManager.Tile t = tileMgr.new Tile(hot ? 5 : 1, pageIndex, 
						targetWidth, targetHeight, null, false, view);
				
				tileMgr.addTile(t);
			}
		} catch (Throwable e) {
			Log.e(TileManager.TAG, "requestFitPageTile", e);
		}
		
		Paint p;
        if(hello) p = this.fitPaint;
        else p = this.bitmapPaint;
		
        canvas.getClipBounds(clipRect);
        // When the visible clip misses the page nothing is painted, overlays included; otherwise
        // clipRect becomes the visible part of the page.
        if(!clipRect.intersect(drawRect)) return;
		
		// Detail path: a tile whose bounds cover the clip is drawn on top, with the page-sized or
		// fallback bitmap underneath while the tile's content does not yet cover the clip.
		if(hot && zoom > 1 && zoomed) {
			
			TileManager.Tile tile = tileMgr.findTile(pageIndex, wantsHello, drawRect.width(), drawRect.height(), clipRect, view);
			if(tile != null && tile.getBounds().contains(clipRect)) {
				if(!tile.contains(clipRect)) {
					if(naturalTile != null && naturalTile.getBitmap() != null) 
						naturalTile.draw(canvas, drawRect, p);
					else if(fallback != null && fallback.getBitmap() != null) fallback.draw(canvas, drawRect, p);
				}
				tile.draw(canvas, tile.getBounds(), p);
			} else {
				// Re-requests wait until scrolling and flinging stop; the tile is aimed at the
				// current clip, marked not ready and queued, and the coarser bitmap fills in
				// meanwhile.
				if(tile != null && !view.isScrolling() && !view.isFlinging()) {
					tile.setRequestRect(clipRect);
					tile.ready.set(false);
					tileMgr.addTile(tile);
					tileMgr.renderQueue.start();
				}
				if(naturalTile != null && naturalTile.getBitmap() != null) 
					naturalTile.draw(canvas, drawRect, p);
				else if(fallback != null && fallback.getBitmap() != null) {
					fallback.draw(canvas, drawRect, p);
				}
			}
		} else if(zoom > 1) {
			if(hot && naturalTile != null && naturalTile.getBitmap() != null) {
				naturalTile.draw(canvas, drawRect, p);
			}
			else if(fallback != null && fallback.getBitmap() != null) fallback.draw(canvas, drawRect, p);
		} else if (zoom == 1){
			if(naturalTile != null && naturalTile.getBitmap() != null) {				
				// A page-sized tile matching the current bounds is drawn 1:1; one left from
				// another size is stretched into bounds while a matching tile is re-requested.
				if(naturalTile.getBounds().width() == bounds.width() && naturalTile.getBounds().height() == bounds.height()) 
					naturalTile.draw(canvas, bounds, p);
				else {
				
				    TileManager.Tile tile = tileMgr.findTile(pageIndex, wantsHello, bounds.width(), bounds.height(), clipRect, view);			
				
				    if(tile != null && tile.ready.get() && tile.getBounds().contains(clipRect)) { 
					    tile.draw(canvas, tile.getBounds(), p);
				    }
				    else {
				    	if(tile != null) {
				    		
				    		if(tile.getBitmap() != null && !view.isScrolling() && !view.isFlinging()) {
				    			tile.setRequestRect(clipRect);
				    			tile.ready.set(false);
				    			tileMgr.addTile(tile);
				    			tileMgr.renderQueue.start();
				    		}
				    	}
				    	naturalTile.draw(canvas, bounds, p);
				    }
				}
				
			} else {
				if(fallback != null && fallback.getBitmap() != null) {
					fallback.draw(canvas, bounds, p);
				}
			}
		}
		
		List<PdfMedia.ArticleItem2> hits = view.getPdfItems(pageIndex);
		if(hits != null) {
			richPaint.setStyle(Style.FILL_AND_STROKE);
			richPaint.setAntiAlias(true);
			richPaint.setStrokeWidth(0);
			richPaint.setColor(Color.GREEN);
			richPaint.setAlpha(150);
			// Each item rect is scaled to the zoomed page and shifted to its origin; shapes get a
			// gray fill, others go to their media drawer, and when it draws nothing, items that
			// are neither links nor articles get an unscaled default image at the rect's top-left.
			for( PdfMedia.ArticleItem2 item : hits) {
			    RectF rect = item.getScaledRect(drawRectF.width(), drawRectF.height());			
			    rect.offset(drawRectF.left, drawRectF.top);			    
			    item.updateClip(rect, clipRect);
			    
			    MediaDrawer mediaDrawer = MediaRegistry.getInstance().getMedia(item.getMediaId(), true);
			    
			    if(item instanceof PdfMedia.ShapeItem) {
			    	canvas.drawRect(rect, grayPaint);
			    } else if(mediaDrawer != null && mediaDrawer.draw(canvas, rect, zoom)) {
			    	// already drawn by the media drawer
			    } else if(!(item instanceof PdfMedia.LinkItem) && !(item instanceof PdfMedia.ArticleItem)){
			    	Bitmap bm = MediaRegistry.getInstance().getBitmap(R.drawable.pdf_media_img_default);
			    	if(bm != null) {
			    		canvas.drawBitmap(bm, rect.left, rect.top, null);
			    	}
			    }
			    
			    // Gallery items are registered once in view.galleryRects, matched by identity, so
			    // repeated draws add no duplicates.
			    if(item instanceof PdfMedia.GalleryItem) {
			    	boolean ok = false;
			    	for(int i = 0; i < view.galleryRects.size(); i++) if(view.galleryRects.get(i).getItem() == item) {
			    		ok = true; 
			    		break;	
			    	}
			    	
			    	if(!ok) {
			    		GalleryRect galleryRect = new GalleryRect(false, item);
			    		view.addGalleryRect(galleryRect);
			    	}
			    }
			    
			    PdfReaderActivity.get().drawRichMediaRectDecoration(canvas, item, rect, zoom);
			}
		}
		
		
		TextSearch search = PdfReaderActivity.get().getTextSearch();
		// Only the PageView that owns the current search hit draws it.
		if(search != null && search.getHit() != null && search.getHit().getPageView() == this) {
			TextSearchHit hit = search.getHit();
			hit.draw(canvas, drawRectF.width(), drawRectF.height(), drawRectF.left, drawRectF.top);
		}
	}
	
	/**
	 * The argument is the target height; width follows the page's aspect ratio, or 2:3 when its
	 * size is unknown, e.g. height 1000 on a 600x800 page gives width 750.
	 */
	public int fitToHeight(int pageNo) {
		viewHeight = pageNo;		
		fitHeight = pageNo;
		if(pageWidth <= 0 || pageHeight <= 0) {
			viewWidth = pageNo * 2 / 3;
			fitWidth = pageNo * 2f / 3f;    
		} else {
			viewWidth = pageNo * pageWidth / pageHeight;
			fitWidth = pageWidth * (float)pageNo / pageHeight;
		}
		
		updateBounds();		
		return viewWidth;
	}
	
	/**
	 * The argument is the target width; height follows the aspect ratio, or 3:2 when size is
	 * unknown, e.g. width 700 on a 595x842 page gives 990 (990.59 unrounded).
	 */
	public int fitToWidth(int pageNo) {
		viewWidth = pageNo;
		fitWidth = pageNo;
		if(pageWidth <= 0 || pageHeight <= 0) {
			viewHeight = pageNo * 3 / 2;
			fitHeight = pageNo * 3f / 2f;    
		} else {
			viewHeight = pageNo * pageHeight / pageWidth;
			fitHeight = pageHeight * (float)pageNo / pageWidth;
		}
		
		updateBounds();
		return viewHeight;
	}
	
	public int getHeight() {
		return viewHeight;
	}
	
	public int getWidth() {
		return viewWidth;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}	
	
	public int []getLogicalPageNos() {
		return logicalPageNos;
	}
	
	public int []getRawPageNos() {
		return rawPageNos;
	}
	
	public PageSource getSource() {
		// Pages built from a DocumentSource have no source of their own, so it is looked up by
		// page index.
		return source == null ? documentSource.getPageSource(pageIndex) : source;
	}
	
	public boolean isSinglePage() {
		return !isDoublePage();
	}
	
	/**
	 * True for portrait pages, taller than wide; square and landscape pages count as single.
	 */
	public boolean isDoublePage() {
		return this.pageHeight > this.pageWidth;
	}
	
	/**
	 * zoomed is stored even when zoom is clamped. Above 1, boundsF is scaled and floored into
	 * drawRect: fitWidth 706.65 at zoom 1.5 gives 1059.975, so a drawRect width of 1059.
	 */
	public void setZoom(float zoom, boolean zoomed) {
		this.zoomed = zoomed;
		this.zoom = zoom;
		
		if(zoom <= 1) {
			this.zoom = 1;
			drawRect.set(bounds);
			drawRectF.set(boundsF);
		} else {									
			drawRectF.left = boundsF.left * zoom;
			drawRectF.top = boundsF.top * zoom;
			drawRectF.right = boundsF.right * zoom;
			drawRectF.bottom = boundsF.bottom * zoom;
			
			drawRect.left = (int)Math.floor(drawRectF.left);
			drawRect.top = (int)Math.floor(drawRectF.top);
			drawRect.right = (int)Math.floor(drawRectF.right);
			drawRect.bottom = (int)Math.floor(drawRectF.bottom);
		}
	}
}
