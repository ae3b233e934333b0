package app.template.media.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.core.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The drawers of the media items of the open issue, by media id (the picture's file), and the
 * bitmaps of resources drawn over pages.
 */
public class MediaRegistry {

	private static MediaRegistry instance;

	protected File mediaDir;
	protected final Map<String, MediaDrawer> drawers = new HashMap<>();
	protected final Map<Integer, Bitmap> resources = new HashMap<>();

	public static synchronized MediaRegistry getInstance() {
		if (instance == null) {
			instance = new MediaRegistry();
		}
		return instance;
	}

	/**
	 * A new issue folder drops the drawers of the previous one.
	 */
	public synchronized void setMediaDir(File dir) {
		if (mediaDir == null || !mediaDir.equals(dir)) {
			clear();
		}
		mediaDir = dir;
	}

	public File getMediaDir() {
		return mediaDir;
	}

	/**
	 * With create set, a drawer is made for a media id met the first time; null for no id.
	 */
	public synchronized MediaDrawer getMedia(String mediaId, boolean create) {
		if (mediaId == null) {
			return null;
		}
		MediaDrawer drawer = drawers.get(mediaId);
		if (drawer == null && create) {
			File file = new File(mediaId);
			drawer = new MediaDrawer(file.isAbsolute() || mediaDir == null ? file : new File(mediaDir, mediaId));
			drawers.put(mediaId, drawer);
		}
		return drawer;
	}

	public synchronized Bitmap getBitmap(int resId) {
		Bitmap bm = resources.get(resId);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(App.get().getResources(), resId);
			if (bm != null) {
				resources.put(resId, bm);
			}
		}
		return bm;
	}

	public synchronized void clear() {
		for (MediaDrawer drawer : drawers.values()) {
			drawer.recycle();
		}
		drawers.clear();
	}
}
