package com.obnomex.app.epaper.buy.ui;

/**
 * The generated component implements this, and HiltBuyDialogFragment calls it once per instance.
 */
public interface BuyDialogFragmentInjector {
    void injectBuyDialogFragment(BuyDialogFragment buyDialogFragment);
}
