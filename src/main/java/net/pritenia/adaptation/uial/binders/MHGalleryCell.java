/*
 * Shows a grid thumbnail cropped to fill its cell; setFrame sizes it and places it in an absolute
 * layout.
 */
package net.pritenia.adaptation.uial.binders;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import net.pritenia.adaptation.uial.layout.MHAbsoluteLayout;

/**
 * A thumbnail of the picture grid, placed by its frame.
 */
public class MHGalleryCell extends ImageView {

	public MHGalleryCell(Context aContext) {
		super(aContext);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * A Rect(10, 20, 110, 70) gives a 100 by 50 cell at x 10, y 20.
	 */
	public void setFrame(Rect aFrame) {
		setLayoutParams(new MHAbsoluteLayout.LayoutParams(aFrame.width(), aFrame.height(), aFrame.left, aFrame.top));
	}
}
