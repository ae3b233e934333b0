/*
 * Holds a TextView and a text appearance resource id, and applies that style when run, so the
 * change can be queued for later execution.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts;

import android.widget.TextView;

public final class ResortsTextAppearanceRunnable implements Runnable {
    public final TextView textView;
    public final int textAppearance;

    public ResortsTextAppearanceRunnable(TextView textView, int textAppearance) {
        this.textView = textView;
        this.textAppearance = textAppearance;
    }

    @Override
    public final void run() {
        TextView textView = this.textView;
        int textAppearance = this.textAppearance;
        // The one-argument setTextAppearance needs API level 23 or higher.
        textView.setTextAppearance(textAppearance);
    }
}
