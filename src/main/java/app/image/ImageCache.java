/*
 * Cache contract for loaded images keyed by string, with a separate bitmap put that reports
 * success.
 */
package app.image;

import android.graphics.Bitmap;

public interface ImageCache {
	
	public boolean containsKey(String url);
	public Object get(String path);
	public void put(String path, Object file);
	
	public boolean putBitmap(String cacheKey, Bitmap bm);
	
}
