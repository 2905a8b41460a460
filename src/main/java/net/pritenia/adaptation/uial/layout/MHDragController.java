/*
 * Moves a dragged view across an overlay. startDrag records the view, its info and a move
 * listener, then tells the drag listener. The overlay then passes its touches to onTouchEvent.
 * That method keeps the finger's offset from the view's corner, sets the view's absolute position
 * and reports its screen position. It ends the drag on lift or cancel.
 */
package net.pritenia.adaptation.uial.layout;

import java.util.Vector;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags a view of a drop target (the overlay) with the finger: startDrag begins it, each move
 * places the view and tells the move listener, the finger's lifting drops it where it stands.
 */
public class MHDragController {
	public static final int DRAG_ACTION_MOVE = 0;

	public interface DragSourceIntf {
	}

	public interface DragListenerIntf {
		void onDragStart(DragSourceIntf aSource, Object aInfo, int aDragAction);
		void onDragEnd();
	}

	private final Vector<MHOverlayView> iDropTargets = new Vector<MHOverlayView>();
	private DragListenerIntf iListener;
	private View iView;
	private Object iDragInfo;
	private MHAvatarView.MHMoveListenerIntf iMoveListener;
	private float iTouchOffsetX, iTouchOffsetY;
	private boolean iDragging = false;

	public MHDragController(Context aContext) {
	}

	public void setListener(DragListenerIntf aListener) {
		iListener = aListener;
	}

	public void addDropTarget(MHOverlayView aTarget) {
		iDropTargets.add(aTarget);
	}

	public boolean isDragging() {
		return iDragging;
	}

	public void startDrag(View aView, DragSourceIntf aSource, Object aDragInfo, int aDragAction,
			MHAvatarView.MHMoveListenerIntf aMoveListener) {
		iView = aView;
		iDragInfo = aDragInfo;
		iMoveListener = aMoveListener;
		// NaN marks the offset as unknown, so it is measured at the first touch of this drag
		// rather than here.
		iTouchOffsetX = iTouchOffsetY = Float.NaN;
		iDragging = true;
		if (iListener != null)
			iListener.onDragStart(aSource, aDragInfo, aDragAction);
	}

	/**
	 * A touch on the overlay while dragging; true when it was taken.
	 */
	boolean onTouchEvent(MHOverlayView aOverlay, MotionEvent aEvent) {
		if (!iDragging)
			return false;
		MHAbsoluteLayout.LayoutParams lp = (MHAbsoluteLayout.LayoutParams) iView.getLayoutParams();
		// For example, a view at x 100 touched first at x 130 gives an offset of 30. A later touch
		// at 150 puts the view at 120, keeping it at the same place under the finger.
		if (Float.isNaN(iTouchOffsetX)) {
			iTouchOffsetX = aEvent.getX() - lp.x;
			iTouchOffsetY = aEvent.getY() - lp.y;
		}
		lp.x = (int) (aEvent.getX() - iTouchOffsetX);
		lp.y = (int) (aEvent.getY() - iTouchOffsetY);
		iView.setLayoutParams(lp);
		if (iMoveListener != null) {
			int[] loc = new int[2];
			aOverlay.getLocationOnScreen(loc);
			// The overlay's screen origin is added because lp.x and lp.y are relative to the
			// overlay.
			iMoveListener.onMove(iDragInfo, loc[0] + lp.x, loc[1] + lp.y, iView.getWidth(), iView.getHeight());
		}
		int action = aEvent.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			iDragging = false;
			if (iListener != null)
				iListener.onDragEnd();
		}
		return true;
	}
}
