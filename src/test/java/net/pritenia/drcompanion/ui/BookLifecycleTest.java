/*
 * Tests what happens to an installed book after download. setUp starts the book server, stores
 * credentials with a future expiry for the cardio book, and waits for the book service binder and
 * for unpacking. It then downloads the Cardiology Handbook from the store tab. One test starts the
 * reader and expects the server's update to replace ch2.html with ch3.html inside the package. The
 * other stores a past expiry and expects the book to be removed with an alert.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.AppStartTest;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import standin.BookServer;

/**
 * An installed book gets the update that the server holds, and is removed once expired.
 */
@RunWith(RobolectricTestRunner.class)
public class BookLifecycleTest {
	/**
	 * CARDIO, taken from StoreTest, is the id sent to the server, while SHORT names the book's
	 * package and folder on the device.
	 */
	static final String CARDIO = StoreTest.CARDIO;
	static final String SHORT = "cardio_revision_1_0";

	private BookServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials("2030-01-01T00:00:00Z", CARDIO);
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		BooksListViewActivity books = AppHost.start(BooksListViewActivity.class, null);
		AppHost.download(AppHost.listTab(books, 1, 1), "Cardiology Handbook", SHORT);
	}

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	/**
	 * Looks up an entry in the downloaded package, where entries sit under BookServer.PREFIX plus
	 * the book id, for example PREFIX + cardio_revision_1_0/html/ch3.html; the zip is closed even
	 * when the lookup throws.
	 */
	private static boolean hasEntry(String aEntry) throws Exception {
		ZipFile zip = new ZipFile(MHUrlBuilder.getBookFullFileName(SHORT));
		try {
			return zip.getEntry(BookServer.PREFIX + SHORT + "/" + aEntry) != null;
		} finally {
			zip.close();
		}
	}

	@Test
	public void updateIsFoundAndApplied() throws Exception {
		Intent reader = AppStartTest.throughEula();
		AppHost.start(WebViewActivity.class, reader);
		// The update is applied in the background, so the test waits for the new chapter first and
		// only then checks that the old one was dropped.
		assertTrue(AppHost.runUntil(() -> hasEntry("html/ch3.html"), 30000));
		assertFalse(hasEntry("html/ch2.html"));
		// The server's log of requests is joined into one string so each expected path can be
		// found with contains.
		String requests = String.join("\n", iServer.iRequests);
		assertTrue(requests.contains("/books/book_store_update?bookID=" + CARDIO));
		assertTrue(requests.contains("/books/download_book_store_update?bookID=" + CARDIO + "&time=1893456000"));
	}

	@Test
	public void expiredBookIsRemovedWithItsAlert() throws Exception {
		// Replaces setUp's credentials with a past expiry before the reader starts, so the check
		// at start-up finds the book expired.
		AppHost.storeCredentials("2000-01-01T00:00:00Z", CARDIO);
		Intent reader = AppStartTest.throughEula();
		AppHost.start(WebViewActivity.class, reader);
		// Lets pending work run once; by then the alert and the removal are expected to have
		// happened.
		AppHost.runUntil(() -> true, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(SHORT + " has expired and was removed", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(new File(MHUrlBuilder.getBookFullFileName(SHORT)).exists());
		assertNull(LocalBooks.iLocalBooks.getBooklistEntryFor(SHORT));
	}
}
