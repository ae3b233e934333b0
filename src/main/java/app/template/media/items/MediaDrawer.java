package app.template.media.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;

/**
 * Draws the picture of one media item into its place on the page. The picture is decoded on first
 * use and kept until the registry is cleared.
 */
public class MediaDrawer {

	protected final File file;
	protected Bitmap bitmap;
	protected boolean failed = false;
	protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MediaDrawer(File file) {
		this.file = file;
	}

	public Bitmap getBitmap() {
		if (bitmap == null && !failed) {
			bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
			failed = bitmap == null;
		}
		return bitmap;
	}

	/**
	 * False when there is no picture to draw, so the caller draws its default.
	 */
	public boolean draw(Canvas canvas, RectF rect, float zoom) {
		Bitmap bm = getBitmap();
		if (bm == null) {
			return false;
		}
		canvas.drawBitmap(bm, null, rect, paint);
		return true;
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
