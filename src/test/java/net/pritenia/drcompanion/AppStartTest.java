package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHLoginViewActivity;
import net.pritenia.adaptation.uial.MHSplash;
import net.pritenia.drcompanion.ui.BooksListViewActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;
import standin.BookServer;

/**
 * The start: from the launcher through the licence agreement to the login or, with stored
 * credentials, to the reader and the books list; a changed storage is confirmed first, and a
 * refusal ends the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		// AppHost.end runs even when a test fails. The next test of this JVM then finds no open
		// screens, no bound service and an empty files folder.
		AppHost.end();
	}

	/** Starts the launcher and accepts the agreement; returns the activity started next. */
	public static Intent throughEula() throws Exception {
		final DrCSplash splash = AppHost.start(DrCSplash.class, null);
		// The licence dialog need not be showing when start returns, so the loop serves the host
		// and idles the looper until it appears, failing after 10 seconds.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licence agreement", shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
		// return it on the next line.
		assertTrue(AppHost.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The files were on external storage, which is gone at this start; the preferences. */
	private static MHSystem.MHPreferences storageGone() {
		MHSystem.MHPreferences prefs = MHSystem.MHPreferences.create();
		Object edit = prefs.openEdit();
		// Storing 1 under app_private_dir and then removing external storage sets up a start whose
		// stored storage no longer matches. The accepting test later expects this key back at 0.
		prefs.putInt(edit, "app_private_dir", 1);
		prefs.closeEdit(edit);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// This is called after the storage state changes so that it sees the removed state. The
		// refusing test shows hasStorageChanged staying true until confirmStorage runs.
		MHSystem.initiatePrivateFileDir();
		return prefs;
	}

	@Test
	public void aChangedStorageIsTakenBeforeTheStartGoesOn() throws Exception {
		MHSystem.MHPreferences prefs = storageGone();
		AppHost.start(DrCSplash.class, null);
		// The question is read straight after start, without waiting, so the splash shows it
		// during its own start-up, before any licence dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The storage has changed. Use the new storage?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero timeout runs the loop body once (idle, serve, idle), so the accepted change is
		// applied before it is checked.
		AppHost.runUntil(() -> true, 0);
		assertFalse(MHSystem.hasStorageChanged());
		assertEquals(0, prefs.getInt("app_private_dir", -1));
		// A dialog other than ask appearing shows that the start went on after the storage was
		// accepted.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 10000));
		assertEquals("Licence agreement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Whether a splash screen's thread still waits for the start. */
	private static boolean splashWaits() {
		// Scans every live thread's stack for a frame of an MHSplash inner class, whose name is
		// the outer name followed by '$'. Any match counts as a waiting splash thread.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(MHSplash.class.getName() + "$"))
					return true;
		return false;
	}

	@Test
	public void aChangedStorageRefusedEndsTheStart() throws Exception {
		storageGone();
		DrCSplash splash = AppHost.start(DrCSplash.class, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The splash's thread is waiting before the refusal, so the later check that it stopped
		// shows a real change.
		assertTrue(splashWaits());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the splash closes, its thread stops waiting for a start that does not come, and no
		// licence agreement follows
		assertTrue(AppHost.runUntil(() -> splash.isDestroyed() && !splashWaits(), 10000));
		AppHost.runUntil(() -> true, 0);
		// The latest dialog is still the question, so no licence dialog was created after the
		// refusal.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(MHSystem.hasStorageChanged());
		// a later start takes the new storage, as the next tests of this JVM expect
		MHSystem.confirmStorage();
	}

	@Test
	public void withoutCredentialsTheEulaLeadsToTheLogin() throws Exception {
		Intent next = throughEula();
		assertEquals(MHLoginViewActivity.class.getName(), next.getComponent().getClassName());
		Activity login = AppHost.start(MHLoginViewActivity.class, next);
		assertNotNull(login.findViewById(R.id.btnAuthenticate));
	}

	@Test
	public void signInIsRefusedAndSaysSo() throws Exception {
		BookServer server = AppHost.startServer();
		try {
			Intent next = throughEula();
			final Activity login = AppHost.start(MHLoginViewActivity.class, next);
			// fields and values pair by index: each field gets the value at the same position.
			int[] fields = { R.id.edt_name, R.id.edt_surname, R.id.edt_email, R.id.edt_key };
			String[] values = { "Ann", "Reader", "ann@example.org", "KEY-1" };
			for (int i = 0; i < fields.length; i++)
				((EditText) login.findViewById(fields[i])).setText(values[i]);
			login.findViewById(R.id.btnAuthenticate).performClick();
			// One pass of the host loop runs the work the click posted, so the toast can be read.
			AppHost.runUntil(() -> true, 0);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication Error"));
			// The server records each request it received. Joining them lets a single contains
			// check find the registration call.
			assertTrue(String.join("\n", server.iRequests).contains("POST /users/institutional_register_device.plist"));
			// No next activity and a login that is not finishing show that the refusal kept the
			// user on the login screen.
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(login.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void withCredentialsTheReaderShowsNoBooksAndTheBooksList() throws Exception {
		BookServer server = AppHost.startServer();
		try {
			// The credentials are valid to 2030 but name no books, which the later check of
			// no_books.html relies on.
			AppHost.storeCredentials("2030-01-01T00:00:00Z");
			Intent next = throughEula();
			assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
			WebViewActivity reader = AppHost.start(WebViewActivity.class, next);
			AppHost.runUntil(() -> true, 0);
			WebView page = (WebView) reader.findViewById(R.id.webView);
			assertEquals("file:///android_asset/html/no_books.html", shadowOf(page).getLastLoadedUrl());
			Intent books = shadowOf(reader).getNextStartedActivity();
			assertEquals(BooksListViewActivity.class.getName(), books.getComponent().getClassName());
			BooksListViewActivity list = AppHost.start(BooksListViewActivity.class, books);
			assertNotNull(AppHost.showTab(list, 0).findViewById(R.id.list_books));
			// the usage log, with the start in it, goes to the usage-log server of the credentials
			// when the log is closed
			MHEventLog.stop();
			// The wait polls the server's recorded requests until one carries LAUNCH or 10 seconds
			// pass.
			assertTrue(AppHost.runUntil(() -> String.join("\n", server.iRequests).contains("LAUNCH"), 10000));
			assertTrue(String.join("\n", server.iRequests).contains("POST /users/usage_log"));
		} finally {
			// The server is stopped in finally so that a failed assertion does not leave its port
			// bound for the next test.
			server.stop();
		}
	}
}
