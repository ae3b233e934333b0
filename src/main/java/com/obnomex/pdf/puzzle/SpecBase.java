package com.obnomex.pdf.puzzle;

import com.obnomex.pdf.interactive.InteractiveElement;
import com.obnomex.pdf.interactive.InteractiveHandler;

/**
 * Abstract base that only passes the layout element to InteractiveHandler.
 */
public abstract class SpecBase extends InteractiveHandler {

    public SpecBase(InteractiveElement layoutSpec) {
        super(layoutSpec);
    }

}
