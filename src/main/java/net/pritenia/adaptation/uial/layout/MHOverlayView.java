package net.pritenia.adaptation.uial.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The layer over the page that holds the selection handles; while a handle is dragged, the
 * touches go to the drag controller.
 */
public class MHOverlayView extends MHAbsoluteLayout implements MHDragController.DragSourceIntf {
	private MHDragController iDragController;

	public MHOverlayView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public void setDragController(MHDragController aController) {
		iDragController = aController;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent aEvent) {
		return iDragController != null && iDragController.isDragging();
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		return iDragController != null && iDragController.onTouchEvent(this, aEvent) || super.onTouchEvent(aEvent);
	}
}
