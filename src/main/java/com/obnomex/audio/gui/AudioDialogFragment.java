package com.obnomex.audio.gui;

import com.obnomex.p4p.core.P4PDialogFragment;

/**
 * Base class for the dialog fragments of the audio module.
 */
public class AudioDialogFragment extends P4PDialogFragment {
}
