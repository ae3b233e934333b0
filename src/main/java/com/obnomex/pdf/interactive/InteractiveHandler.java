package com.obnomex.pdf.interactive;

/**
 * Handles one interactive object of a page.
 */
public abstract class InteractiveHandler {

	protected final InteractiveSpec spec;

	public InteractiveHandler(InteractiveSpec spec) {
		this.spec = spec;
	}

	public InteractiveSpec getSpec() {
		return spec;
	}
}
