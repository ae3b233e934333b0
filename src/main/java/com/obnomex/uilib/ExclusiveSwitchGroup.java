/*
 * Keeps at most one view of a fixed set activated, like a radio group, and stores the selection
 * only in each view's activated state. The constructor sets this group as every option's click
 * handler and activates the initial index. Clicks go through onClick, where the listener can veto
 * a change. select() changes the selection in code and never lets the listener veto.
 */
package com.obnomex.uilib;

import android.view.View;

public class ExclusiveSwitchGroup implements View.OnClickListener {
	public static interface OnSelectionListener {
		/**
		 * @return TRUE to complete the selection, otherwise veto ....
		 * */
		boolean onSelectionChanged(ExclusiveSwitchGroup aSelf, int aNew, int aOld);
	}
	protected OnSelectionListener listener;
	protected View[] options;
	/**
	 * An aSelected index outside the array leaves every option deactivated.
	 */
	public ExclusiveSwitchGroup(int aSelected, View... aOptions) {
		options = new View[aOptions.length];
		for (int i=0; i<aOptions.length; i++) {
			options[i] = aOptions[i];
			if (options[i]==null) {
				throw new IllegalArgumentException("SwitchExcl: optionView["+i+"] is NULL!");
			}
			options[i].setOnClickListener(this);
			options[i].setActivated(i==aSelected);
		}
	}
	public void setListener(OnSelectionListener aListener) {
		listener = aListener;
	}
	/**
	 * activates only the option at the given index
	 * @param aNewSelection index of the option to activate
	 * @param isTriggerListener whether the listener gets notified
	 */
	public void select(int aNewSelection, boolean isTriggerListener) {
		// Stays -1 when no option is activated, and the listener then receives -1 as the old
		// index.
		int oldSelection = -1;
		for (int i=0; i<options.length; i++) {
			if (options[i].isActivated()) {
				oldSelection = i;
				break;
			}
		}
		
		for (int i=0; i<options.length; i++) {
			options[i].setActivated(i==aNewSelection);
		}
		
		// The listener's return value is ignored here because the new selection is already
		// applied.
		if (isTriggerListener && listener!=null) {
			listener.onSelectionChanged(this, aNewSelection, oldSelection);
		}
	}
	@Override
	public void onClick(View aView) {
		int newSelection = -1;
		int oldSelection = -1;
		
		for (int i=0; i<options.length; i++) {
			View optionView = options[i];
			if (optionView==aView) {
				newSelection = i;
			}
			if (optionView.isActivated()) {
				oldSelection = i;
			}
		}
		try {
			// Clicking the option that is already active skips the listener and only reapplies the
			// same state.
			if (listener!=null && newSelection!=oldSelection) {
				if (listener.onSelectionChanged(this, newSelection, oldSelection)) {
					
				} else {
					//veto
					return;
				}
			}
			
			
			for (int i=0; i<options.length; i++) {
				options[i].setActivated(i==newSelection);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
