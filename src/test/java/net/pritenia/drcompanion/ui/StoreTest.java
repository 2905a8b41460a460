/*
 * Runs the books list against a local BookServer. setUp starts the server, stores credentials for
 * the two book ids, waits for the books service binder and for local unpacking, then opens the
 * books list on its second tab, the store. listStore refreshes and waits for two rows and an idle
 * list worker. Tests then choose a row's action by title through AppHost.choose and check the book
 * folders and the requests the server recorded in iRequests. tearDown stops the server before
 * AppHost.end.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import standin.BookServer;

/**
 * The store lists the books of the stand-in server and shows a book's info, downloads and
 * installs one, and resumes or removes a part file.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Full book ids; the folder names used below are their last part, e.g. "cardio_revision_1_0".
	 */
	static final String CARDIO = "com.pritenia.books.cardio_revision_1_0";
	static final String PULMO = "com.pritenia.books.pulmo_revision_1_0";

	private BookServer iServer;
	private BooksListViewActivity iBooks;
	private BooksListViewActivity.RemoteList iStore;

	@Before
	public void setUp() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials("2030-01-01T00:00:00Z", CARDIO, PULMO);
		// Both the service binding and unpacking must finish within 10000 ms before the books list
		// opens.
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		iBooks = AppHost.start(BooksListViewActivity.class, null);
		// Tab index 1 is the store, cast to RemoteList to reach its list worker.
		iStore = (BooksListViewActivity.RemoteList) AppHost.showTab(iBooks, 1);
	}

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	private ListView storeList() {
		return (ListView) iStore.findViewById(R.id.list_books);
	}

	/** Lists the store, and waits until the listing has finished and the tab has handled its end. */
	private void listStore() throws Exception {
		iBooks.findViewById(R.id.refreshOpt).performClick();
		// Two rows alone are not enough; the worker must also have stopped, or a later tap could
		// land during the listing.
		assertTrue(AppHost.runUntil(() -> storeList().getAdapter() != null && storeList().getAdapter().getCount() == 2
				&& !iStore.iBooksListWorker.isRunning(), 15000));
		// the worker posts its end (RemoteBooks.FINISHED) before it stops
		AppHost.runUntil(() -> true, 0);
	}

	@Test
	public void storeListsBothSampleBooks() throws Exception {
		listStore();
		List<String> titles = AppHost.titles(storeList());
		assertTrue(titles.toString(), titles.contains("Cardiology Handbook") && titles.contains("Pulmonology Handbook"));
		int row = titles.indexOf("Cardiology Handbook");
		// The row index comes from the titles, so the test does not depend on the order the server
		// lists books in.
		storeList().performItemClick(storeList().getAdapter().getView(row, null, storeList()), row, row);
		// A book's info opens in a popup window, found as the latest one.
		View info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(((TextView) info.findViewById(R.id.titleText)).getText().toString()
				.startsWith("Cardiology Handbook\nCopyright: Sample book for the stand-in server"));
	}

	@Test
	public void storeListsAgainWhenTheBooksListIsReopened() throws Exception {
		listStore();
		iBooks.finish();
		AppHost.runUntil(() -> true, 0);
		iBooks = AppHost.start(BooksListViewActivity.class, null);
		iStore = (BooksListViewActivity.RemoteList) AppHost.showTab(iBooks, 1);
		// A second books list must list the store again after the first one has finished.
		listStore();
	}

	@Test
	public void downloadInstallsTheBookAndRefusesItsKey() throws Exception {
		listStore();
		AppHost.choose(storeList(), "Pulmonology Handbook", "Download");
		// Waits up to 20000 ms for both the installed book and a "Forbidden" toast, since the key
		// request is refused while the book still installs.
		assertTrue(AppHost.runUntil(() -> AppHost.installed("pulmo_revision_1_0") && ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("Forbidden"), 20000));
		// The installed book has a non-empty search database in its folder.
		assertTrue(new File(MHUrlBuilder.getFolderPathFor("pulmo_revision_1_0") + "searchDB.sql").length() > 0);
		assertNull(MHSystem.MHPreferences.create().getString("pulmo_revision_1_0_key"));
		// The refused key was still requested, with the full book id.
		assertTrue(String.join("\n", iServer.iRequests).contains("/books/encryption_key_for_book.plist?bookID=" + PULMO));
	}

	/** The first 1000 bytes of the cardiology book, as an interrupted download leaves them; the book. */
	private static byte[] partFile() throws Exception {
		// The whole book is fetched straight from the server, so the test can build the part file
		// and later compare the result byte for byte.
		byte[] book = new java.net.URL(MHConstants.BOOK_SERVER_URL + "/books/download_book?bookID=" + CARDIO).openStream().readAllBytes();
		LocalBooks.createDownloadDir();
		// Keeping bytes 0 to 999 leaves a part file of 1000 bytes.
		java.nio.file.Files.write(new File(MHUrlBuilder.getPartiallyDownloadedBookFullFileName("cardio_revision_1_0")).toPath(),
				java.util.Arrays.copyOf(book, 1000));
		return book;
	}

	@Test
	public void partFileResumes() throws Exception {
		byte[] book = partFile();
		listStore();
		AppHost.choose(storeList(), "Cardiology Handbook", "Resume");
		assertTrue(AppHost.runUntil(() -> AppHost.installed("cardio_revision_1_0"), 20000));
		// The download resumes at byte 1000, the length of the part file, and the joined requests
		// are shown if the check fails.
		assertTrue(String.join("\n", iServer.iRequests), String.join("\n", iServer.iRequests).contains("Range: bytes=1000-"));
		// The part file plus the resumed bytes must equal the whole book.
		assertArrayEquals(book, java.nio.file.Files.readAllBytes(new File(MHUrlBuilder.getBookFullFileName("cardio_revision_1_0")).toPath()));
	}

	@Test
	public void partFileIsRemoved() throws Exception {
		partFile();
		listStore();
		AppHost.choose(storeList(), "Cardiology Handbook", "Remove the download");
		// Removing the download deletes the part file at once, with no wait.
		assertFalse(new File(MHUrlBuilder.getPartiallyDownloadedBookFullFileName("cardio_revision_1_0")).exists());
	}
}
