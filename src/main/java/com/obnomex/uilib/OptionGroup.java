package com.obnomex.uilib;

import android.view.View;

/**
 * ExclusiveSwitchGroup whose listener also gets the view id of the chosen option. Tapping the
 * option that is already activated changes nothing and tells nobody.
 */
public class OptionGroup extends ExclusiveSwitchGroup {
	public static interface OnOptionSelectedListener {
		/**
		 * @param idx index of the chosen option, -1 for none
		 * @param id view id of the chosen option, View.NO_ID for none
		 * @return TRUE to complete the selection, otherwise veto
		 */
		boolean onOptionSelected(OptionGroup g, int idx, int id);
	}

	public OptionGroup(int aSelected, View... aOptions) {
		super(aSelected, aOptions);
	}

	public void setListener(final OnOptionSelectedListener aListener) {
		setListener(aListener == null ? null : new OnSelectionListener() {
			@Override
			public boolean onSelectionChanged(ExclusiveSwitchGroup aSelf, int aNew, int aOld) {
				int lId = (aNew >= 0 && aNew < options.length) ? options[aNew].getId() : View.NO_ID;
				return aListener.onOptionSelected(OptionGroup.this, aNew, lId);
			}
		});
	}

	/**
	 * Same as select: activates only the option at the index; -1 clears all.
	 */
	public void setSelected(int aNewSelection, boolean isTriggerListener) {
		select(aNewSelection, isTriggerListener);
	}
}
