/*
 * Checks that a newer revision is offered. Credentials cover revisions 1_0 and 1_1 of the
 * neurology book, and the store tab downloads 1_0. Starting the reader must then raise an alert
 * about the new edition, and choosing Update on the store row installs neuro_revision_1_1.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.widget.ListView;

import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.AppStartTest;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import standin.BookServer;

/**
 * The update check announces a book's next revision, and the store downloads it in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRevisionTest {
	private BookServer iServer;

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	@Test
	public void nextRevisionIsAnnouncedAndDownloaded() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials("2030-01-01T00:00:00Z", BookServer.PREFIX + "neuro_revision_1_0", BookServer.PREFIX + "neuro_revision_1_1");
		// The book service binder and the first unpacking must be ready before the books list is
		// used.
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		BooksListViewActivity books = AppHost.start(BooksListViewActivity.class, null);
		ListView store = AppHost.listTab(books, 1, 2);
		AppHost.download(store, "Neurology Handbook", "neuro_revision_1_0");

		AppHost.start(WebViewActivity.class, AppStartTest.throughEula());
		// getMessage returns a CharSequence, and String.equals matches only another String, so it
		// is converted first; String.valueOf also turns a null message into text rather than
		// throwing.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "A new edition of Neurology Handbook is available".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		// The store list fetched before the reader started is used again for the update.
		AppHost.choose(store, "Neurology Handbook", "Update");
		assertTrue(AppHost.runUntil(() -> AppHost.installed("neuro_revision_1_1"), 20000));
	}
}
