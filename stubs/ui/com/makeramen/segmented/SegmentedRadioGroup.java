package com.makeramen.segmented;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Stand-in for the outside segmented control, written from this project's callers: a radio
 * group whose buttons are drawn as joined segments, rounded at the outer ends, the checked one
 * darker.
 */
public class SegmentedRadioGroup extends RadioGroup {
	private static final float RADIUS = 12;

	public SegmentedRadioGroup(Context aContext) {
		super(aContext);
	}

	public SegmentedRadioGroup(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		changeButtonsImages();
	}

	/** Gives each button the segment look of its place: first, middle, last or only. */
	public void changeButtonsImages() {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			float l = i == 0 ? RADIUS : 0;
			float r = i == n - 1 ? RADIUS : 0;
			float[] radii = { l, l, r, r, r, r, l, l };
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_checked }, segment(radii, 0xff1f4e8c));
			states.addState(new int[0], segment(radii, 0xff8a8a8a));
			getChildAt(i).setBackground(states);
		}
	}

	private static GradientDrawable segment(float[] aRadii, int aColor) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadii(aRadii);
		d.setColor(aColor);
		d.setStroke(1, 0xff404040);
		return d;
	}
}
