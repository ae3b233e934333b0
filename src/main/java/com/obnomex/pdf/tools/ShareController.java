/*
 * Renders selected PDF pages to JPEG files and passes them to a share chooser. sharePages names
 * one file per page in the shared files folder and shows blocking progress with a ShareCallback.
 * It then asks the tile manager to render each page, reporting to that same callback. The callback
 * counts finished renders and, after the last one, posts itself to the UI thread. There it hides
 * the progress, builds a send intent with FileProvider URIs and starts the chooser, unless
 * onCancel has set its cancelled flag. Subclasses may override getEmailSubject and getShareText.
 */
package com.obnomex.pdf.tools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileListener;
import com.obnomex.pdf.engine.PageView;

import java.io.File;
import java.util.ArrayList;

import net.netzindianer.lr.R;

public class ShareController {

    private PdfReaderActivity activity;
    protected int imgWidth;
    protected int imgDoubleWidth;
    protected int imgHeight;

    public ShareController(PdfReaderActivity context){
        this.activity = context;

        this.imgWidth = this.activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        this.imgDoubleWidth = this.activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        this.imgHeight = this.activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);
    }

    protected Intent createShareIntent(File[] files) {
        Intent shareIntent;

        // One file gets ACTION_SEND with a single stream, and several files get
        // ACTION_SEND_MULTIPLE with a list. An empty array gets ACTION_SEND with no stream.
        if (files.length > 1) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        }

        shareIntent.setType("text/html");

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getEmailSubject());

        String str_EMAIL_TEXT = this.getShareText();
        if(str_EMAIL_TEXT!=null) {
            // The HTML body is converted to styled text. The base class returns no text, so this
            // step only runs when a subclass overrides getShareText.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(str_EMAIL_TEXT));
        }

        if (files.length > 1) {
            ArrayList uris = new ArrayList();
            for (int i = 0; i < files.length; i++) {
                // The authority is the package name plus ".fileprovider" and has to match the
                // FileProvider declared for the app, or getUriForFile throws.
                uris.add(FileProvider.getUriForFile(activity.getApplicationContext(), (activity.getPackageName() + ".fileprovider"), files[i]));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (files.length > 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getApplicationContext(), (activity.getPackageName() + ".fileprovider"), files[0]));
        }

        return shareIntent;
    }

    protected String getEmailSubject() {
        // The subject format string receives the app name as its only argument.
        return String.format(this.activity.getString(R.string.pdf_share_page_email_subject), this.activity.getString(com.cleverpush.R.string.app_name));
    }

    public boolean sharePages(int[] pages) {
        // False means nothing was started. True only means rendering was requested, not that the
        // share completed.
        if (pages == null || activity == null) {
            return false;
        }

        File tmpDir = App.get().getStorageProvider().getSharedFilesFolder();
        File[] outFiles = new File[pages.length];
        for (int p = 0; p < outFiles.length; p++) {
            // The page number is inserted as text into the name format, so a page listed twice
            // maps to the same file.
            outFiles[p] = new File(tmpDir,String.format(this.activity.getString(R.string.pdf_share_document_name), "" + pages[p]));
        }

        ShareCallback callback = new ShareCallback(outFiles);
        this.activity.showBlockingProgress(R.string.pdf_generating_page_to_share, callback);

        for (int p = 0; p < outFiles.length; p++) {
            // Page numbers index the raw page array directly, so each one must lie within its
            // bounds.
            PageView pageView = PdfReaderActivity.get().getAllPdfRawPages()[pages[p]];
            // The JPEG quality is 85. All renders report to the one callback, which counts them
            // down.
            this.activity.getTileManager().renderPageToFile(pages[p], (pageView.isDoublePage() ? this.imgWidth : this.imgDoubleWidth), this.imgHeight, outFiles[p], Bitmap.CompressFormat.JPEG, 85, callback);
        }

        return true;
    }

    protected String getShareText() {
        return null;
    }

    public class ShareCallback implements TileListener, Runnable, DialogInterface.OnCancelListener {
        File[] files;
        int pendingCount = 0;
        boolean cancelled = false;

        public ShareCallback(File[] files){
            this.files = files;
            this.pendingCount = files.length;
        }

        @Override
        public void onPageRendered(File outFile, int errors, int sizeEstimate) {
            // After a cancel, finished files are only marked for deletion and the count no longer
            // drops, so run is not posted.
            if(this.cancelled){
                outFile.deleteOnExit();
            }else {
                this.pendingCount--;
                // Only the render that brings the count to zero posts run to the UI thread. For
                // example, three pages trigger it on the third callback.
                if (this.pendingCount == 0) {
                    activity.runOnUiThread(this);
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancelled = true;
        }

        @Override
        public void run() {
            activity.hideBlockingProgress();

            try {

                if (!cancelled) {

                    Intent handle = createShareIntent(this.files);

                    try {
                        activity.startActivity(Intent.createChooser(handle, activity.getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        AlertDialog alert = builder.create();
                        if(activity.isFinishing()){

                        }else{
                            alert.show();
                        }
                    }
                }

                // deleteOnExit removes the files only when the virtual machine exits, so they stay
                // on disk after the chooser starts.
                for (int i = 0; i < this.files.length; ++i) {
                    this.files[i].deleteOnExit();
                }
            } catch (Throwable t) {
                // Any failure is printed and swallowed, so this UI-thread callback does not throw.
                t.printStackTrace();
            }

        }
    }
}
