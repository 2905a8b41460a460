package net.pritenia.adaptation.uial.binders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * Scroll views of the picture gallery. The vertical one lays its content out anew as it
 * scrolls, so that a grid can fill in the cells that come into view; the horizontal one tells
 * its screen (when it listens) of each scroll and of the end of a scroll.
 */
public class MHScrollView {

	public interface OnScrollListener {
		void scrollViewDidScroll(View aView, int aX, int aY, int aOldX, int aOldY);
		void scrollViewDidScrollEnd(View aView);
	}

	public static class Vertical extends ScrollView {

		public Vertical(Context aContext) {
			super(aContext);
		}

		public Vertical(Context aContext, AttributeSet aAttrs) {
			super(aContext, aAttrs);
		}

		public Vertical(Context aContext, AttributeSet aAttrs, int aDefStyle) {
			super(aContext, aAttrs, aDefStyle);
		}

		@Override
		protected void onScrollChanged(int aX, int aY, int aOldX, int aOldY) {
			super.onScrollChanged(aX, aY, aOldX, aOldY);
			requestLayout();
		}
	}

	public static class Horizontal extends HorizontalScrollView {
		private static final int END_CHECK_MS = 50;
		private boolean iTouching = false;
		private int iLastX = Integer.MIN_VALUE;

		private final Runnable iEndCheck = new Runnable() {
			@Override
			public void run() {
				if (iTouching)
					return;
				if (getScrollX() == iLastX) {
					if (getContext() instanceof OnScrollListener)
						((OnScrollListener) getContext()).scrollViewDidScrollEnd(Horizontal.this);
				} else {
					iLastX = getScrollX();
					postDelayed(this, END_CHECK_MS);
				}
			}
		};

		public Horizontal(Context aContext) {
			super(aContext);
		}

		public Horizontal(Context aContext, AttributeSet aAttrs) {
			super(aContext, aAttrs);
		}

		public Horizontal(Context aContext, AttributeSet aAttrs, int aDefStyle) {
			super(aContext, aAttrs, aDefStyle);
		}

		/** The view's size: one page. */
		public MHUtils.MHSize getBounds() {
			return new MHUtils.MHSize(getWidth(), getHeight());
		}

		@Override
		protected void onScrollChanged(int aX, int aY, int aOldX, int aOldY) {
			super.onScrollChanged(aX, aY, aOldX, aOldY);
			if (getContext() instanceof OnScrollListener)
				((OnScrollListener) getContext()).scrollViewDidScroll(this, aX, aY, aOldX, aOldY);
		}

		@Override
		public boolean onTouchEvent(MotionEvent aEvent) {
			int action = aEvent.getActionMasked();
			iTouching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
			if (!iTouching) {
				iLastX = Integer.MIN_VALUE;
				removeCallbacks(iEndCheck);
				postDelayed(iEndCheck, END_CHECK_MS);
			}
			return super.onTouchEvent(aEvent);
		}
	}
}
