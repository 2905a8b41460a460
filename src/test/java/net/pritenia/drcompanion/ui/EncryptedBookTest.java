/*
 * Tests reading a pulmonology book whose HTML pages are encrypted. setUp starts the server, stores
 * credentials for the prefixed id and waits for the book service. encryptedBook fetches the plain
 * package, encrypts each .html entry with SecurityProvider under a key kept in KeyChain, and
 * writes the package into the downloads. open starts the reader through the licence, repairs the
 * listed package so it is installed, refreshes the list and opens the book. With the key,
 * decrypted pages are loaded; without it, the reader shows key_missing.html and asks the server
 * for the key.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;
import android.widget.ListView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.AppStartTest;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.drm.KeyChain;
import net.pritenia.drcompanion.drm.SecurityProvider;
import net.pritenia.drcompanion.persistence.LocalBooks;
import standin.BookServer;

/**
 * An encrypted book is read with its key, and shows the key-missing page without it.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBookTest {
	/**
	 * The local id; the server and the credentials use it with BookServer.PREFIX in front.
	 */
	static final String BOOK = "pulmo_revision_1_0";

	private BookServer iServer;
	private WebViewActivity iReader;

	@Before
	public void setUp() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials("2030-01-01T00:00:00Z", BookServer.PREFIX + BOOK);
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
	}

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	/** The sample book's package with its pages encrypted with the key given, in the downloads. */
	private void encryptedBook(String aKey) throws Exception {
		// encryptFromTo is given the book id, not the key, so the key is put into KeyChain before
		// any page is encrypted.
		KeyChain.storeKeyFor(null, BOOK, aKey);
		SecurityProvider security = new SecurityProvider();
		// One temporary file serves every page: each page is encrypted into it and read straight
		// back.
		File page = File.createTempFile("page", ".html");
		// The download directory must exist before the output package can be created inside it.
		LocalBooks.createDownloadDir();
		ZipInputStream in = new ZipInputStream(new URL(MHConstants.BOOK_SERVER_URL + "/books/download_book?bookID=" + BOOK).openStream());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(MHUrlBuilder.getBookFullFileName(BOOK)));
		// Entries are copied in order with their names kept; only the data of .html entries
		// changes, so stylesheets and other files stay plain.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			byte[] data = in.readAllBytes();
			if (e.getName().endsWith(".html")) {
				security.encryptFromTo(data, page.getPath(), BOOK);
				data = Files.readAllBytes(page.toPath());
			}
			out.putNextEntry(new ZipEntry(e.getName()));
			out.write(data);
			out.closeEntry();
		}
		out.close();
		in.close();
	}

	/** The reader opens the book from the books list, which installs it first. */
	private void open() throws Exception {
		iReader = AppHost.start(WebViewActivity.class, AppStartTest.throughEula());
		BooksListViewActivity books = (BooksListViewActivity) AppHost.startedChild(iReader);
		final ListView mine = (ListView) AppHost.showTab(books, 0).findViewById(R.id.list_books);
		assertTrue(AppHost.runUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1, 10000));
		// The package was written straight into the downloads, so the single row is chosen by
		// whatever title it shows, and Repair installs it.
		AppHost.choose(mine, AppHost.titles(mine).get(0), "Repair");
		// Waits both for the install and for a book list worker from the service binder before the
		// list is refreshed.
		assertTrue(AppHost.runUntil(() -> AppHost.installed(BOOK) && LocalBooks.iLocalBooks.getBookListWorker(BooksTasks.iBooksTasks.getBinder()) != null, 10000));
		books.findViewById(R.id.refreshOpt).performClick();
		// After the refresh, the installed book shows its own title.
		assertTrue(AppHost.runUntil(() -> AppHost.titles(mine).contains("Pulmonology Handbook"), 10000));
		AppHost.choose(mine, "Pulmonology Handbook", "Open");
	}

	private WebView page() {
		return (WebView) iReader.findViewById(R.id.webView);
	}

	@Test
	public void pagesAreDecryptedWithTheBooksKey() throws Exception {
		encryptedBook("sample-key-2026");
		open();
		// Decrypted pages go through loadDataWithBaseURL rather than a plain URL load, so the
		// shadow's last such call holds the page text.
		assertTrue(AppHost.runUntil(() -> shadowOf(page()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("<h1>Pulmonology Handbook</h1>"), 10000));
		String ch1 = "file://" + MHUrlBuilder.getFolderPathFor(BOOK) + "html/ch1.html";
		// A link to ch1 in the book's folder must be taken over by the app's client (it returns
		// true) and also loaded as decrypted data.
		assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), ch1));
		assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("<h2>Asthma</h2>"));
	}

	@Test
	public void withoutItsKeyTheBookSaysTheKeyIsMissing() throws Exception {
		encryptedBook("sample-key-2026");
		// Removing the key after encrypting leaves a package whose pages cannot be read with a key
		// stored on the device.
		KeyChain.removeKeyFor(null, BOOK);
		open();
		// The result is not asserted here; the assertEquals below reports the actual URL if the
		// page never appears.
		AppHost.runUntil(() -> "file:///android_asset/html/key_missing.html".equals(page().getUrl()), 10000);
		assertEquals("file:///android_asset/html/key_missing.html", page().getUrl());
		// The missing key is requested from the server under the prefixed id.
		assertTrue(String.join("\n", iServer.iRequests).contains("/books/encryption_key_for_book.plist?bookID=" + BookServer.PREFIX + BOOK));
	}
}
