package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import net.pritenia.adaptation.uial.MHLoginViewActivity;
import net.pritenia.drcompanion.ui.BooksListViewActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;

/**
 * The start: from the launcher through the licence agreement to the login or, with stored
 * credentials, to the reader and the books list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		AppHost.end();
	}

	/** Starts the launcher and accepts the agreement; returns the activity started next. */
	static Intent throughEula() throws Exception {
		final DrCSplash splash = Robolectric.buildActivity(DrCSplash.class).setup().get();
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licence agreement", shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void withoutCredentialsTheEulaLeadsToTheLogin() throws Exception {
		Intent next = throughEula();
		assertEquals(MHLoginViewActivity.class.getName(), next.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(MHLoginViewActivity.class, next).setup().get();
		assertNotNull(login.findViewById(net.pritenia.adaptation.R.id.btnAuthenticate));
	}

	@Test
	public void withCredentialsTheReaderShowsNoBooksAndTheBooksList() throws Exception {
		AppHost.storeCredentials();
		Intent next = throughEula();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<WebViewActivity> reader = Robolectric.buildActivity(WebViewActivity.class, next).setup();
		AppHost.runUntil(() -> true, 0);
		WebView page = (WebView) reader.get().findViewById(net.pritenia.adaptation.R.id.webView);
		assertEquals("file:///android_asset/html/no_books.html", shadowOf(page).getLastLoadedUrl());
		Intent books = shadowOf(reader.get()).getNextStartedActivity();
		assertEquals(BooksListViewActivity.class.getName(), books.getComponent().getClassName());
		BooksListViewActivity list = Robolectric.buildActivity(BooksListViewActivity.class, books).setup().get();
		assertNotNull(AppHost.showTab(list, 0).findViewById(net.pritenia.adaptation.R.id.list_books));
	}
}
