/*
 * On each click, closes the overlay through the adapter's resort interactor, which is looked up
 * when the click happens; the clicked view is ignored.
 */
package com.obnomex.app.epaper.overview.adapter.viewholder;

import android.view.View;

public final class CloseOverlayListener implements View.OnClickListener {
    public final ResortListAdapter owner;

    public CloseOverlayListener(ResortListAdapter resortListAdapter) {
        this.owner = resortListAdapter;
    }

    @Override
    public final void onClick(View it) {
        ResortListAdapter owner = this.owner;
        owner.getResortInteractor().closeOverlay();
    }
}
