package com.obnomex.uilib;

/**
 * Base of the popups: a PositionableDialog, placed next to the view that opened it on tablets.
 * Subclasses tell through isSmartphone() which layout is in use.
 */
public abstract class BaseDialogFragment extends PositionableDialog {
}
