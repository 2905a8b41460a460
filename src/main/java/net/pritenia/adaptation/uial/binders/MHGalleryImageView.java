/*
 * Shows one picture fitted inside its frame and zooms it with gestures. onTouchEvent feeds each
 * touch it receives to a scale detector and a gesture detector, and their callbacks change the
 * shared matrix and scale. The first zoom copies the fitted matrix and switches to matrix scaling.
 * turnOffZoom, which also runs for each new image, goes back to fitted display. A parent can call
 * wantsToHandle and handling to decide whether a touch belongs to this view.
 */
package net.pritenia.adaptation.uial.binders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import net.pritenia.adaptation.uial.layout.MHAbsoluteLayout;

/**
 * One picture of the full view, fitted into its frame. A pinch zooms it, a double tap zooms in
 * or back, a drag moves a zoomed picture, and a single tap shows or hides the screen's chrome.
 */
public class MHGalleryImageView extends ImageView {

	public interface ChromeIntf {
		void toggleChromeDisplay();
	}

	private static final float DOUBLE_TAP_SCALE = 2.5f;

	private ChromeIntf iTarget;
	private Bitmap iImage;
	private float iScale = 1;
	private boolean iHandling = false;
	private final Matrix iMatrix = new Matrix();
	private final ScaleGestureDetector iScaleDetector;
	private final GestureDetector iGestureDetector;

	public MHGalleryImageView(Context aContext, RectF aFrame) {
		super(aContext);
		setLayoutParams(new MHAbsoluteLayout.LayoutParams((int) aFrame.width(), (int) aFrame.height(), (int) aFrame.left,
				(int) aFrame.top));
		iScaleDetector = new ScaleGestureDetector(aContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector aDetector) {
				// The scale is clamped at 1, so a pinch never shrinks the picture below its fitted
				// size. For example, scale 2 with a factor of 0.4 gives 0.8, which is clamped to
				// 1.
				zoomTo(Math.max(1, iScale * aDetector.getScaleFactor()), aDetector.getFocusX(), aDetector.getFocusY());
				return true;
			}
		});
		iGestureDetector = new GestureDetector(aContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent aEvent) {
				if (iTarget != null)
					iTarget.toggleChromeDisplay();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent aEvent) {
				if (isZoomed())
					turnOffZoom();
				else
					zoomTo(DOUBLE_TAP_SCALE, aEvent.getX(), aEvent.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent aDown, MotionEvent aEvent, float aDx, float aDy) {
				if (!isZoomed())
					return false;
				// aDx and aDy are the distance scrolled since the last call, positive when the
				// finger moves left or up, so the matrix moves by their negatives to follow the
				// finger.
				iMatrix.postTranslate(-aDx, -aDy);
				setImageMatrix(iMatrix);
				return true;
			}
		});
	}

	public void setTarget(ChromeIntf aTarget) {
		iTarget = aTarget;
	}

	public void setImage(Bitmap aImage) {
		iImage = aImage;
		turnOffZoom();
		setImageBitmap(aImage);
	}

	public Bitmap getImage() {
		return iImage;
	}

	/** Back to the fitted picture. */
	public void turnOffZoom() {
		iScale = 1;
		iMatrix.reset();
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	public boolean handling() {
		return iHandling;
	}

	public boolean isZoomed() {
		return iScale > 1;
	}

	/** A second finger, or any touch on a zoomed picture, is this view's own. */
	public boolean wantsToHandle(MotionEvent aEvent) {
		return aEvent.getPointerCount() > 1 || isZoomed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		iScaleDetector.onTouchEvent(aEvent);
		// Records whether a pinch is under way, for handling(), before the tap and drag detector
		// sees the same event.
		iHandling = iScaleDetector.isInProgress();
		iGestureDetector.onTouchEvent(aEvent);
		return true;
	}

	private void zoomTo(float aScale, float aFocusX, float aFocusY) {
		// On the first zoom after turnOffZoom, the matrix starts from the fitted matrix, so the
		// picture does not jump when the scale type changes.
		if (getScaleType() != ScaleType.MATRIX) {
			iMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		// Scales by the ratio of the new scale to the current one, around the focus, so the total
		// equals aScale. For example, going from 2 to 2.5 scales by 1.25.
		iMatrix.postScale(aScale / iScale, aScale / iScale, aFocusX, aFocusY);
		iScale = aScale;
		setImageMatrix(iMatrix);
	}
}
