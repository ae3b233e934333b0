package com.obnomex.pdf.puzzle;

import com.obnomex.pdf.interactive.InteractiveHandler;
import com.obnomex.pdf.interactive.InteractiveSpec;

/**
 * Abstract base that only passes the layout spec to InteractiveHandler.
 */
public abstract class SpecBase extends InteractiveHandler {

    public SpecBase(InteractiveSpec layoutSpec) {
        super(layoutSpec);
    }

}
