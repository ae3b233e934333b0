// Stands in for the picture gallery overlay of the PDF rendering engine: remembers the gallery
// items laid over the shown pages; the newest is the current one. Shows no pictures itself.
package com.obnomex.pdf.engine;

import app.template.PdfMedia;

import java.util.ArrayList;
import java.util.List;

public class GalleryRect {

	private static final List<GalleryRect> all = new ArrayList<>();

	protected final boolean open;
	protected final PdfMedia.ArticleItem2 item;

	public GalleryRect(boolean open, PdfMedia.ArticleItem2 item) {
		this.open = open;
		this.item = item;
		synchronized (all) {
			all.add(this);
		}
	}

	public PdfMedia.ArticleItem2 getItem() {
		return item;
	}

	public static GalleryRect getCurrent() {
		synchronized (all) {
			return all.isEmpty() ? null : all.get(all.size() - 1);
		}
	}

	public void recycle() {
		synchronized (all) {
			all.remove(this);
		}
	}

	public static void clearAll() {
		synchronized (all) {
			all.clear();
		}
	}
}
