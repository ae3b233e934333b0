/*
 * Loader contract: load fetches a URL into a given cache, and display shows a URL's image in an
 * ImageView.
 */
package app.image;

import android.app.Activity;
import android.widget.ImageView;

public abstract class ImageLoader {
	
	public abstract void load(String url, Object tag, ImageCache cache);
	
	public abstract void display(Activity activity, String url, Object tag, ImageView view);

}
