package com.obnomex.p4p.policies.images.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;

import app.image.ImageCache;
import app.image.ImageLoader;

/**
 * Loads images through Glide. The tag is the image's cache key: a cache that already holds it is
 * not loaded again, and a view shows the image cached under that key until the tag changes.
 */
public class GlideImageLoader extends ImageLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load(final String url, final Object tag, final ImageCache cache) {
        final String key = tag != null ? tag.toString() : url;
        if (cache.containsKey(key)) {
            return;
        }
        // Glide starts its requests on the main thread; the bitmap goes to the cache when ready.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(App.get()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        cache.putBitmap(key, resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        });
    }

    @Override
    public void display(Activity activity, String url, Object tag, ImageView view) {
        // A destroyed activity has no request manager left to load into its views.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        RequestBuilder<Drawable> request = Glide.with(activity).load(url);
        if (tag != null) {
            request = request.signature(new ObjectKey(tag));
        }
        request.into(view);
    }
}
