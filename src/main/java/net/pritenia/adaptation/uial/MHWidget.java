package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Small widgets the screens share: the bubble (a short notice), the alert, the viewer's toolbar
 * buttons and the title padding.
 */
public class MHWidget {

	/**
	 * Drops the padding of the window's title and content frames.
	 */
	public static void nullTitlePadding(View aContent) {
		if (aContent == null || !(aContent.getParent() instanceof ViewGroup))
			return;
		ViewGroup frame = (ViewGroup) aContent.getParent();
		frame.setPadding(0, 0, 0, 0);
		for (int i = 0; i < frame.getChildCount(); i++)
			frame.getChildAt(i).setPadding(0, 0, 0, 0);
	}

	public static class MHBubble {

		public static void showText(String aText) {
			show(new RunBubble(aText, 0));
		}

		public static void showText(int aResId) {
			show(new RunBubble(null, aResId));
		}

		public static void showTextVia(String aText, MHSystem.MHHandler aHandler) {
			aHandler.post(new RunBubble(aText, 0));
		}

		private static void show(RunBubble aBubble) {
			if (MHSystem.UIThreadMessageHandler.isUIThread())
				aBubble.run();
			else
				new Handler(Looper.getMainLooper()).post(aBubble);
		}

		/**
		 * Shows the text, or else the string of the resource id; nothing when both are missing.
		 */
		public static class RunBubble implements Runnable {
			private final String iText;
			private final int iResId;

			public RunBubble(String aText, int aResId) {
				iText = aText;
				iResId = aResId;
			}

			@Override
			public void run() {
				Context ctx = MHSystem.getContext();
				String text = iText != null ? iText : (iResId != 0 ? ctx.getString(iResId) : null);
				if (text != null)
					Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * An alert with the text on the main screen; OK hands the answer to the listener.
	 */
	public static class MHRunAlert implements Runnable {
		private final DialogInterface.OnClickListener iListener;
		private final String iText;

		public MHRunAlert(DialogInterface.OnClickListener aListener, String aText) {
			iListener = aListener;
			iText = aText;
		}

		@Override
		public void run() {
			new AlertDialog.Builder(MHSystem.UIThreadMessageHandler.getMainContext())
					.setMessage(iText)
					.setPositiveButton(R.string.alert_dialog_ok, iListener)
					.show();
		}
	}

	/**
	 * A button of the viewer's toolbar; a button the layout lacks is ignored.
	 */
	public static class MHImageButton {
		public static final int BACK_BTN = R.id.backBtn;
		public static final int FWD_BTN = R.id.fwdBtn;
		public static final int EDITNOTE_BTN = R.id.editNoteOpt;
		public static final int ADDBOOKMARKS_BTN = R.id.bookmarksAddOpt;
		public static final int GOHOME_BTN = R.id.goHomeOpt;
		public static final int SHOWHISTORY_BTN = R.id.showHistoryOpt;
		public static final int SHOWBOOKMARKS_BTN = R.id.bookmarksShowOpt;
		public static final int SEARCH_BTN = R.id.searchOpt;
		public static final int TOOLS_BTN = R.id.toolsOpt;

		private final View iView;

		private MHImageButton(View aView) {
			iView = aView;
		}

		public static MHImageButton get(Activity aActivity, int aButton) {
			return new MHImageButton(aActivity.findViewById(aButton));
		}

		public void setEnabled(boolean aEnabled) {
			if (iView != null)
				iView.setEnabled(aEnabled);
		}

		public void setVisible(boolean aVisible) {
			if (iView != null)
				iView.setVisibility(aVisible ? View.VISIBLE : View.GONE);
		}
	}
}
