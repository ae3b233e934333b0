// Stands in for the tile cache of the PDF rendering engine: bitmaps of pages (whole pages at a size,
// parts of zoomed pages, thumbnails) rendered one after the other on a background thread by the open
// document (PdfReaderActivity.getPdfLib()), kept up to a memory budget with the least recently used
// dropped first. Renders pages to files for sharing.
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TileManager {

	public static final String TAG = "TileManager";
	static final int THUMB_LEVEL = 0;
	static final int DETAIL_LEVEL = 9;
	static final int THUMB_WIDTH = 200;

	public final Map<String, Tile> tileCache = Collections.synchronizedMap(new LinkedHashMap<String, Tile>(16, 0.75f, true));
	public final RenderQueue renderQueue = new RenderQueue();
	protected final File dir;
	protected final int maxAllTilesBytes;
	protected final int maxSingleTileBytes;

	public TileManager(File dir, int maxAllTilesBytes, int maxSingleTileBytes) {
		this.dir = dir;
		this.maxAllTilesBytes = maxAllTilesBytes;
		this.maxSingleTileBytes = maxSingleTileBytes;
	}

	public String tileKey(int pageIndex, long level, int width, int height) {
		return pageIndex + "_" + level + "_" + width + "x" + height;
	}

	public class Tile {
		public final AtomicBoolean ready = new AtomicBoolean(false);
		protected final int level;
		protected final int pageIndex;
		protected final int width;
		protected final int height;
		protected final boolean hello;
		protected final PdfView view;
		protected final Rect bounds = new Rect();
		protected TileListener listener;
		protected volatile Bitmap bitmap;

		public Tile(int level, int pageIndex, int width, int height, Rect requestRect, boolean hello, PdfView view) {
			this.level = level;
			this.pageIndex = pageIndex;
			this.width = width;
			this.height = height;
			this.hello = hello;
			this.view = view;
			setRequestRect(requestRect);
		}

		String key() {
			return tileKey(pageIndex, level, width, height);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * The part of the page at width x height this tile covers.
		 */
		public Rect getBounds() {
			return bounds;
		}

		public boolean contains(Rect rect) {
			return ready.get() && bitmap != null && bounds.contains(rect);
		}

		public void setRequestRect(Rect rect) {
			if (rect == null) {
				bounds.set(0, 0, width, height);
			} else {
				bounds.set(rect);
				bounds.intersect(0, 0, width, height);
			}
		}

		public void draw(Canvas canvas, Rect dst, Paint paint) {
			Bitmap bm = bitmap;
			if (bm != null && !bm.isRecycled()) {
				canvas.drawBitmap(bm, null, dst, paint);
			}
		}

		void render() {
			PageSource source = PdfReaderActivity.getPdfLib();
			int w = bounds.width();
			int h = bounds.height();
			if (source == null || w <= 0 || h <= 0 || (long) w * h * 4 > maxSingleTileBytes) {
				return;
			}
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (source.renderTile(pageIndex, bm, bounds.left, bounds.top, w, h, width, height)) {
				Bitmap old = bitmap;
				bitmap = bm;
				ready.set(true);
				if (old != null && old != bm) {
					old.recycle();
				}
				trim();
				if (view != null) {
					view.postInvalidate();
				}
				if (listener != null) {
					listener.onPageRendered(null, 0, w * h * 4);
				}
			}
		}
	}

	/**
	 * The tiles waiting to be rendered, worked off in order on one background thread.
	 */
	public class RenderQueue {
		protected final List<Tile> pending = new ArrayList<>();
		protected ExecutorService worker;
		protected boolean running = false;

		synchronized void add(Tile tile) {
			if (!pending.contains(tile)) {
				pending.add(tile);
			}
		}

		synchronized void post(Runnable job) {
			start();
			worker.execute(job);
		}

		public synchronized void start() {
			if (worker == null) {
				worker = Executors.newSingleThreadExecutor();
			}
			if (!running && !pending.isEmpty()) {
				running = true;
				worker.execute(new Runnable() {
					@Override
					public void run() {
						work();
					}
				});
			}
		}

		void work() {
			while (true) {
				Tile tile;
				synchronized (this) {
					if (pending.isEmpty()) {
						running = false;
						return;
					}
					tile = pending.remove(0);
				}
				try {
					tile.render();
				} catch (Throwable er) {
					// a tile that fails stays without bitmap
				}
			}
		}

		synchronized void stop() {
			pending.clear();
			if (worker != null) {
				worker.shutdownNow();
				worker = null;
			}
			running = false;
		}
	}

	/**
	 * The largest rendered tile of the whole page, drawn scaled while a better one is rendered.
	 */
	public Tile findFallbackTile(int pageIndex, PdfView view) {
		Tile best = null;
		synchronized (tileCache) {
			for (Tile t : tileCache.values()) {
				if (t.pageIndex == pageIndex && t.level != DETAIL_LEVEL && t.bitmap != null
						&& (best == null || t.width > best.width)) {
					best = t;
				}
			}
		}
		return best;
	}

	/**
	 * The detail tile of the zoomed page at width x height, made for the visible part if missing.
	 */
	public Tile findTile(int pageIndex, boolean hello, int width, int height, Rect clip, PdfView view) {
		String key = tileKey(pageIndex, DETAIL_LEVEL, width, height);
		Tile tile = tileCache.get(key);
		if (tile == null) {
			tile = new Tile(DETAIL_LEVEL, pageIndex, width, height, clip, hello, view);
			tileCache.put(key, tile);
		}
		return tile;
	}

	public void addTile(Tile tile) {
		tileCache.put(tile.key(), tile);
		renderQueue.add(tile);
		renderQueue.start();
	}

	public void removeTile(int pageIndex) {
		synchronized (tileCache) {
			for (Iterator<Tile> it = tileCache.values().iterator(); it.hasNext(); ) {
				Tile t = it.next();
				if (t.pageIndex == pageIndex && t.level != THUMB_LEVEL) {
					it.remove();
				}
			}
		}
	}

	public void clearPage(int pageIndex, PdfView view) {
		removeTile(pageIndex);
	}

	/**
	 * The thumbnail of a raw page; rendered first if missing, the listener told when it is there.
	 */
	public Tile getPageThumbnail(int pageIndex, TileListener listener) {
		PageSource source = PdfReaderActivity.getPdfLib();
		if (source == null || pageIndex < 0 || pageIndex >= source.getPageCount()) {
			return null;
		}
		PageView page = source.getPageView(pageIndex);
		int height = page.pageWidth > 0 ? THUMB_WIDTH * page.pageHeight / page.pageWidth : THUMB_WIDTH * 3 / 2;
		String key = tileKey(pageIndex, THUMB_LEVEL, THUMB_WIDTH, height);
		Tile tile = tileCache.get(key);
		if (tile == null) {
			tile = new Tile(THUMB_LEVEL, pageIndex, THUMB_WIDTH, height, null, false, null);
			tile.listener = listener;
			addTile(tile);
		} else if (tile.bitmap == null) {
			tile.listener = listener;
		}
		return tile;
	}

	/**
	 * Renders a raw page at width x height into a file, off the UI thread.
	 */
	public void renderPageToFile(final int pageIndex, final int width, final int height, final File outFile,
			final Bitmap.CompressFormat format, final int quality, final TileListener listener) {
		renderQueue.post(new Runnable() {
			@Override
			public void run() {
				int errors = 1;
				PageSource source = PdfReaderActivity.getPdfLib();
				Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				try {
					if (source != null && source.renderTile(pageIndex, bm, 0, 0, width, height, width, height)) {
						outFile.getParentFile().mkdirs();
						try (OutputStream out = new FileOutputStream(outFile)) {
							errors = bm.compress(format, quality, out) ? 0 : 1;
						}
					}
				} catch (Throwable er) {
					errors = 1;
				} finally {
					bm.recycle();
				}
				listener.onPageRendered(outFile, errors, (int) outFile.length());
			}
		});
	}

	/**
	 * Drops the least recently used tiles while the cache is over its budget.
	 */
	protected void trim() {
		synchronized (tileCache) {
			long total = 0;
			for (Tile t : tileCache.values()) {
				if (t.bitmap != null) total += t.bitmap.getByteCount();
			}
			for (Iterator<Tile> it = tileCache.values().iterator(); it.hasNext() && total > maxAllTilesBytes; ) {
				Tile t = it.next();
				if (t.bitmap != null) {
					total -= t.bitmap.getByteCount();
					it.remove();
				}
			}
		}
	}

	public void release() {
		renderQueue.stop();
		tileCache.clear();
	}
}
