/*
 * Builds its view in code: a horizontal bar scaled 0 to 100 and a text line with the percentage,
 * inside an AlertDialog with a cancel button. setProgress and setProgressText write into the views
 * made in onCreateDialog, so they work only after the dialog exists. The listener hears of the
 * cancel button, each resume and each pause short of removal.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.netzindianer.lr.R;

/**
 * The progress dialog of a WISDownloader run: a bar with its percentage and a cancel button. It
 * reports its resume (which starts the downloads), its pause and the cancel to the listener.
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Null until onCreateDialog runs, so getProgressBar returns null before then.
     */
    private ProgressBar      progressBar;
    private TextView         progressText;
    /**
     * Optional; each callback checks for null, so a dialog without a listener still shows.
     */
    private ProgressListener progressListener;

    public interface ProgressListener {
        void onCancelled();

        void onPaused();

        void onResumed();
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // 24 dp in pixels: at density 2.0 this is 48 px. The bottom padding stays 0 because the
        // buttons follow.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With max 100 a value is a percent: setProgress(42) fills 42 of 100.
        progressBar.setMax(100);
        layout.addView(progressBar);

        progressText = new TextView(context);
        layout.addView(progressText);
        // Shows "0 %" until the first update, so it must come after progressText is made.
        setProgressText(0);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.download)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressListener != null)
                            progressListener.onCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, also after coming back from the background, not only the first
        // time.
        if (progressListener != null)
            progressListener.onResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dismissed dialog is not paused, it is done.
        if (progressListener != null && !isRemoving())
            progressListener.onPaused();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(int progress) {
        progressText.setText(progress + " %");
    }
}
