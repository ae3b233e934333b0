package com.obnomex.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Sharing through the system chooser.
 */
public class ShareUtils {

    /**
     * Writes the bitmap to cache/share/ (PNG for "image/png", JPEG otherwise) and offers it
     * through the app's FileProvider, authority package name + ".fileprovider". Returns false when
     * the image could not be written or no app takes it.
     */
    public static boolean shareBitmap(Activity activity, Bitmap bitmap, String mimeType, int chooserTitle) {
        try {
            boolean png = "image/png".equals(mimeType);
            File dir = new File(activity.getCacheDir(), "share");
            dir.mkdirs();
            File file = new File(dir, "image" + (png ? ".png" : ".jpg"));
            try (OutputStream os = new FileOutputStream(file)) {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(chooserTitle)));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
