/*
 * Injection entry point that fills the members of a RegionSelectorDialogFragment.
 */
package com.obnomex.app.main.onboarding.ui.settings;

public interface RegionSelectorDialogFragmentInjector {
    void inject(RegionSelectorDialogFragment regionSelectorDialogFragment);
}
