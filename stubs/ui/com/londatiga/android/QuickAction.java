package com.londatiga.android;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Stand-in for the outside QuickAction popup, written from this project's callers: a popup of
 * action views shown at an anchor; a tap on an action tells the listener and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onActionItemSelected(QuickAction aSource, int aPos, int aActionId);
	}

	protected final Context iContext;
	protected final PopupWindow iWindow;
	protected final LinearLayout iTrack;
	protected OnActionItemClickListener iListener;

	public QuickAction(Context aContext) {
		iContext = aContext;
		iTrack = new LinearLayout(aContext);
		iTrack.setBackgroundColor(0xff303030);
		iWindow = new PopupWindow(iTrack, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		iWindow.setOutsideTouchable(true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener aListener) {
		iListener = aListener;
	}

	/** Adds an action view; tapping it reports its position and id. */
	protected void addActionView(View aView, final int aPos, final int aActionId) {
		aView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iListener != null)
					iListener.onActionItemSelected(QuickAction.this, aPos, aActionId);
				dismiss();
			}
		});
		iTrack.addView(aView);
	}

	/** Shows the popup below the anchor, in the parent's window. */
	public void show(Rect aAnchor, View aParent) {
		iWindow.showAtLocation(aParent, Gravity.NO_GRAVITY, aAnchor.left, aAnchor.bottom);
	}

	public boolean isVisible() {
		return iWindow.isShowing();
	}

	public void dismiss() {
		iWindow.dismiss();
	}
}
