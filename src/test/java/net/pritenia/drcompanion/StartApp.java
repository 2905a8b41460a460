/*
 * Walks the app's screens in order, starting from the splash activity. After each activity
 * settles, it records that screen, then each tab's content if the activity is a TabActivity, then
 * any newly showing alert dialog, whose positive button it presses. It then starts whatever
 * activity the current one asked for. The walk ends when an activity starts nothing or after ten
 * steps, and one counter numbers both the printed headings and the picture files.
 */
package net.pritenia.drcompanion;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import standin.BookServer;

/**
 * Starts the stand-in server, then the app as Android would, with Robolectric as the host: the launcher through the real
 * Application, then each activity the app starts. It prints each screen's activity and its
 * visible texts and writes a picture of it to target/screens/. The licence agreement is
 * accepted as a user would accept it. No test: `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Counts screens over the whole walk; show increments it before use, so the first screen is 1
	 * and its picture starts with 01-.
	 */
	private int iScreen = 0;

	@Test
	public void start() throws Exception {
		BookServer server = AppHost.startServer();
		Activity current = AppHost.start(DrCSplash.class, null);
		Dialog shownDialog = null;
		// The cap of ten steps stops a chain of activities that keep starting one another from
		// looping forever.
		for (int steps = 0; current != null && steps < 10; steps++) {
			final Activity activity = current;
			// Waits until the activity has queued another activity or shown a dialog, so its
			// start-up work has run before the screen is recorded.
			AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
					|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
			show(activity.getClass().getName(), activity.getWindow().getDecorView());
			if (activity instanceof TabActivity)
				for (int tab = 0; tab < ((TabActivity) activity).getTabWidget().getTabCount(); tab++) {
					// A tab's content is drawn inside the tab activity's window, so the picture
					// comes from that window while the heading names the tab's own activity.
					Activity content = AppHost.showTab((TabActivity) activity, tab);
					show(content.getClass().getName(), activity.getWindow().getDecorView());
				}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The shadow keeps reporting the same dialog as the latest after it was handled, so
			// shownDialog stops it from being clicked again on a later step.
			if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
				shownDialog = dialog;
				show("dialog over " + activity.getClass().getSimpleName(), dialog.getWindow().getDecorView());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
			}
			// Unlike the peek calls above, getNextStartedActivity also takes the intent off the
			// queue.
			Intent next = shadowOf(activity).getNextStartedActivity();
			current = next == null ? null : AppHost.start(next);
		}
		server.stop();
		AppHost.end();
	}

	private void show(String aName, View aRoot) throws Exception {
		System.out.println("== screen " + (++iScreen) + ": " + aName);
		print(aRoot);
		File dir = new File("target/screens");
		dir.mkdirs();
		// A view that was never laid out has zero size, and createBitmap rejects a zero width or
		// height, so both are raised to at least 1.
		int w = Math.max(aRoot.getWidth(), 1), h = Math.max(aRoot.getHeight(), 1);
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		aRoot.draw(new Canvas(picture));
		// Each run of characters other than letters, digits and dots becomes one underscore, so
		// screen 3 named "dialog over DrCSplash" is written as 03-dialog_over_DrCSplash.png.
		File png = new File(dir, String.format("%02d-%s.png", iScreen, aName.replaceAll("[^A-Za-z0-9.]+", "_")));
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + png.getPath());
	}

	/**
	 * Depth first, a view that is not VISIBLE is skipped together with all its children, so only
	 * what a user could see is listed.
	 */
	private static void print(View aView) {
		if (aView.getVisibility() != View.VISIBLE)
			return;
		if (aView instanceof TextView && ((TextView) aView).getText().length() > 0)
			System.out.println("   text: " + ((TextView) aView).getText());
		if (aView instanceof WebView)
			System.out.println("   page: " + shadowOf((WebView) aView).getLastLoadedUrl());
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				print(((ViewGroup) aView).getChildAt(i));
	}
}
