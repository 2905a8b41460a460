package net.pritenia.adaptation.uial.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * A layout that puts each child at its own x and y, and spans all of them.
 */
@SuppressWarnings("deprecation")
public class MHAbsoluteLayout extends AbsoluteLayout {

	public MHAbsoluteLayout(Context aContext) {
		super(aContext);
	}

	public MHAbsoluteLayout(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public MHAbsoluteLayout(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}
}
