package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that never measures larger than the caps its owner sets, e.g. the room left in
 * the window below a positioned popup. 0 in a cap means no cap.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {
	/**
	 * Width cap as a measure spec; its size is the most width this layout takes.
	 */
	public int maxWidthSpec;
	/**
	 * Height cap as a measure spec; its size is the most height this layout takes.
	 */
	public int maxHeightSpec;

	public StrictBoundsRelativeLayout(Context aContext) {
		super(aContext);
	}

	public StrictBoundsRelativeLayout(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public StrictBoundsRelativeLayout(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
		super(aContext, aAttrs, aDefStyleAttr);
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		super.onMeasure(limit(aWidthMeasureSpec, maxWidthSpec), limit(aHeightMeasureSpec, maxHeightSpec));
	}

	/**
	 * An unspecified size becomes at most the cap; any other size is cut down to the cap and keeps
	 * its mode.
	 */
	private static int limit(int aSpec, int aCapSpec) {
		if (aCapSpec == 0) {
			return aSpec;
		}
		int lCap = MeasureSpec.getSize(aCapSpec);
		int lMode = MeasureSpec.getMode(aSpec);
		if (lMode == MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.makeMeasureSpec(lCap, MeasureSpec.AT_MOST);
		}
		return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(aSpec), lCap), lMode);
	}
}
