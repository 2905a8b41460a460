/*
 * Checks that a book package placed in the external Download/DrCompanionBooks folder is taken in
 * when the reader starts. The test copies the pulmonology package from the server into that folder
 * and starts the reader through the licence. It expects the package to have become the app's own
 * book file and the folder to be left empty. It then opens the books list the reader asked for,
 * repairs the book, which is not yet unpacked, and opens it at its index page.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.AppStartTest;
import net.pritenia.drcompanion.Reader;
import standin.BookServer;

/**
 * A book's package copied to the external download folder joins the library at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalFolderTest {
	private BookServer iServer;

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	@Test
	public void copiedPackageIsTakenIntoTheLibraryAndOpens() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials("2030-01-01T00:00:00Z", StoreTest.PULMO);
		File folder = new File(Environment.getExternalStorageDirectory(), "Download/DrCompanionBooks");
		// mkdirs returns false when the folder already exists, so this also checks that the test
		// starts from an empty storage.
		assertTrue(folder.mkdirs());
		try (InputStream in = new URL(MHConstants.BOOK_SERVER_URL + "/books/download_book?bookID=" + StoreTest.PULMO).openStream()) {
			Files.copy(in, new File(folder, StoreTest.PULMO + ".zip").toPath());
		}

		// The folder is handled while the reader starts, since the checks that follow do not wait.
		WebViewActivity reader = AppHost.start(WebViewActivity.class, AppStartTest.throughEula());
		assertTrue(new File(MHUrlBuilder.getBookFullFileName(Reader.BOOK)).exists());
		assertArrayEquals(new String[0], folder.list());
		// The reader asked for the books list for a result; that same intent starts it here.
		BooksListViewActivity books = AppHost.start(BooksListViewActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent);
		ListView mine = AppHost.listTab(books, 0, 1);
		// not unpacked yet, the book is listed by its id and installed from its package
		AppHost.choose(mine, "pulmo revision 1 0", "Repair");
		assertTrue(AppHost.runUntil(() -> "Repair of pulmo revision 1 0 finished successfully".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// The list is fetched again after the repair, because the row now shows the book's title
		// instead of its id.
		mine = AppHost.listTab(books, 0, 1);
		AppHost.choose(mine, "Pulmonology Handbook", "Open");
		WebView page = (WebView) reader.findViewById(R.id.webView);
		// The book counts as open once the reader's page URL ends in the book folder's index.html.
		assertTrue(AppHost.runUntil(() -> page.getUrl() != null && page.getUrl().endsWith(Reader.BOOK + "/index.html"), 15000));
	}
}
