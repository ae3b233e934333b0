/*
 * Extends the text notification with a big picture fetched through the app's image loader. show
 * builds the base notification, then hands the loader a one-off cache whose callbacks post it,
 * with the bitmap when one arrives. Without a media-url in extras it posts the text version at
 * once.
 */
package app.notification;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

import app.image.ImageCache;

public class ImageNotification extends DefaultNotification {

    public ImageNotification(final ChannelDispatcher.ChannelPolicy policy, final Intent intent){
        super(policy, intent);
    }

    @Override
    public boolean show() {
        final int id = this.policy.nextNotificationId();
        final NotificationCompat.Builder builder = buildNotification(id);
        String imgUrl = extras != null ? extras.get("media-url") : null;

        if (imgUrl != null && imgUrl.length() > 0) {
            final String url = imgUrl;
            // Both posting callbacks use the same id. If the loader first reports a miss and later
            // delivers the bitmap, the picture version replaces the text one.
            App.get().getImageLoader().load(imgUrl, imgUrl, new ImageCache() {
                @Override
                public boolean putBitmap(String key, Bitmap bitmap) {
                    // bigLargeIcon(null) hides the thumbnail in the expanded view, where the big
                    // picture already shows the image.
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
                    builder.setLargeIcon(bitmap); // Thumbnail
                    ImageNotification.this.postNotification(builder, id);
                    return true;
                }

                @Override
                public boolean containsKey(String key) {
                    ImageNotification.this.postNotification(builder, id);
                    return false;
                }

                // get and put keep only the entry for this URL, compared without regard to case,
                // in the inherited cachedImage field.
                @Override
                public Object get(String key) {
                    return key != null && key.equalsIgnoreCase(url) ? cachedImage: null;
                }

                @Override
                public void put(String key, Object val) {
                    if(key != null && key.equalsIgnoreCase(url)){
                        cachedImage = val;
                    }
                }
            });
        }else{
            postNotification(builder, id);
        }
        return false;
    }
}
