package com.obnomex.pdf;

import com.obnomex.pdf.engine.ReaderEvents;

/**
 * A page of the reader that follows the reader's state.
 */
public interface PageEventListener {
	void onStateChanged(ReaderEvents.EventListener eventListener, boolean z);
}
