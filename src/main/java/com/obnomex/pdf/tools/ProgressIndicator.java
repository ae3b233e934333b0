/*
 * Mirrors one progress value onto up to two optional frames, each made of a bar and a "progress /
 * max" label. Any view may be null and is then skipped. update sets both bars and labels and then
 * chooses visibility from a flag computed from the override and max. With the flag set and both
 * frames present, showSecondary picks exactly one frame; with only one frame present, that frame
 * is shown. With the flag cleared, both frames are hidden, and hide does the same and clears the
 * flag.
 */
package com.obnomex.pdf.tools;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressIndicator {
    private View primaryView;
    private View secondaryView;
    private ProgressBar primaryBar;
    private ProgressBar secondaryBar;
    private TextView primaryText;
    private TextView secondaryText;
    private boolean done = false;

    public void setSecondaryViews(View frame, ProgressBar bar, TextView text) {
        this.secondaryView = frame;
        this.secondaryBar = bar;
        this.secondaryText = text;
    }

    public void setPrimaryViews(View frame, ProgressBar bar, TextView text) {
        this.primaryView = frame;
        this.primaryBar = bar;
        this.primaryText = text;
    }

    public void hide() {
        this.done = false;
        if (this.primaryView != null) {
            this.primaryView.setVisibility(View.GONE);
        }

        if (this.secondaryView != null) {
            this.secondaryView.setVisibility(View.GONE);
        }

    }

    public void update(boolean showSecondary, int max, int progress, int progressOverride) {
        // a non-negative override replaces the given progress
        if (progressOverride > -1) {
            progress = progressOverride;
        }

        // The override, not the resolved progress, is compared with max. For example, override -1
        // with max 10 sets the flag, while override 10 with max 10 clears it and hides both
        // frames.
        this.done = progressOverride < max;
        if (this.primaryBar != null) {
            this.primaryBar.setMax(max);
        }

        if (this.primaryBar != null) {
            this.primaryBar.setProgress(progress);
        }

        if (this.secondaryBar != null) {
            this.secondaryBar.setMax(max);
        }

        if (this.secondaryBar != null) {
            this.secondaryBar.setProgress(progress);
        }

        // For example, progress 3 with max 10 gives the label "3 / 10" in both text views.
        String text = progress + " / " + max;
        if (this.primaryText != null) {
            this.primaryText.setText(text);
        }

        if (this.secondaryText != null) {
            this.secondaryText.setText(text);
        }

        if (this.done) {
            // With both frames set, exactly one of them is shown.
            if (this.primaryView != null && this.secondaryView != null) {
                if (showSecondary) {
                    this.primaryView.setVisibility(View.GONE);
                    if (this.secondaryView != null) {
                        this.secondaryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.primaryView.setVisibility(View.VISIBLE);
                    if (this.secondaryView != null) {
                        this.secondaryView.setVisibility(View.GONE);
                    }
                }
            } else {
                // With one frame or none set, whichever exists is shown, and showSecondary is
                // ignored.
                if (this.primaryView != null) {
                    this.primaryView.setVisibility(View.VISIBLE);
                }

                if (this.secondaryView != null) {
                    this.secondaryView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (this.primaryView != null) {
                this.primaryView.setVisibility(View.GONE);
            }

            if (this.secondaryView != null) {
                this.secondaryView.setVisibility(View.GONE);
            }
        }

    }
}
