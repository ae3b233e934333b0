package com.obnomex.pdf.engine;

/**
 * Events of the reader's pages.
 */
public final class ReaderEvents {

	public interface EventListener {
	}
}
