package com.obnomex.app.epaper.buy.ui;

/**
 * The generated component implements this for the region dialog.
 */
public interface BuyRegionDialogFragmentInjector {
    void injectBuyRegionDialogFragment(BuyRegionDialogFragment buyRegionDialogFragment);
}
