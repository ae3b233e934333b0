package com.obnomex.p4p.core;

/**
 * The task of a dialog button: a click on the button runs onButtonClicked().
 */
public abstract class DialogButtonCallback extends ExecutorTask {

	public abstract void onButtonClicked();

	@Override
	public void perform() {
		onButtonClicked();
	}
}
