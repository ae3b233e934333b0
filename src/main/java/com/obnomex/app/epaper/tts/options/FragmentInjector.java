/*
 * HiltBaseFragment casts its Hilt component to this type to inject a TtsOptionsDialog.
 */
package com.obnomex.app.epaper.tts.options;

public interface FragmentInjector {
    void injectFragment(TtsOptionsDialog fragment);
}
