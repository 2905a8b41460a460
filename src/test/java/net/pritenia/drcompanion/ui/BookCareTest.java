/*
 * Tests how the books list looks after installed books. Each test starts from a Reader built with
 * true and ends it afterwards. One test deletes a book's info.plist and expects Repair to restore
 * it. One removes the other book's stylesheets and expects an open error while unpacking still
 * finishes. One removes the current book and expects the reader to fall back to the no-books page,
 * with the other book still installed.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.widget.ListView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.Reader;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * A local book is repaired when its files are damaged, says so when they keep it from opening,
 * and is removed on request.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCareTest {
	private Reader iReader;

	@Before
	public void setUp() throws Exception {
		iReader = new Reader(true);
	}

	@After
	public void tearDown() {
		iReader.end();
	}

	@Test
	public void damagedBookIsRepaired() throws Exception {
		// The plist sits in the book's folder; assertTrue makes sure it was really there, so the
		// damage that Repair must undo is real.
		File plist = new File(MHUrlBuilder.getFolderPathFor("cardio_revision_1_0") + "info.plist");
		assertTrue(plist.delete());
		iReader.iActivity.findViewById(R.id.showBooksOpt).performClick();
		BooksListViewActivity books = (BooksListViewActivity) AppHost.startedChild(iReader.iActivity);
		final ListView mine = (ListView) AppHost.showTab(books, 0).findViewById(R.id.list_books);
		// The list fills in the background, so the wait needs an adapter first; with its plist
		// gone, the book is listed as "cardio revision 1 0" rather than by a handbook title.
		assertTrue(AppHost.runUntil(() -> mine.getAdapter() != null && AppHost.titles(mine).contains("cardio revision 1 0"), 10000));
		AppHost.choose(mine, "cardio revision 1 0", "Repair");
		// Repair runs in the background; the test passes once info.plist is written back.
		assertTrue(AppHost.runUntil(() -> plist.exists(), 10000));
	}

	/** Opens a book from the installed tab of the books list. */
	private void open(String aTitle) throws Exception {
		iReader.iActivity.findViewById(R.id.showBooksOpt).performClick();
		BooksListViewActivity books = (BooksListViewActivity) AppHost.startedChild(iReader.iActivity);
		AppHost.choose(AppHost.listTab(books, 0, 2), aTitle, "Open");
	}

	@Test
	public void aBookThatFailsToOpenSaysSoAndEndsItsUnpacking() throws Exception {
		open("Cardiology Handbook");
		// Opening the cardiology book first makes it current and lets its unpacking finish, so the
		// later failure belongs to the pulmonology book alone.
		assertTrue(AppHost.runUntil(() -> "cardio_revision_1_0".equals(LocalBooks.iLocalBooks.currentBookID()) && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		// the pulmonology book's stylesheet is gone, and so is the mark that it was patched
		String css = MHUrlBuilder.getFolderPathFor(Reader.BOOK) + "css/";
		assertTrue(new File(css + "book.css").delete() && new File(css + "Minimal.css").delete());
		open("Pulmonology Handbook");
		// The expected text carries the exception's class and message, so the path in it must
		// match exactly the file the app tried to read.
		assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast("Open Error :FileNotFoundException:" + css + "book.css (No such file or directory)"), 10000));
		// a page load that waits for the unpacking goes on
		assertTrue(AppHost.runUntil(() -> LocalBooks.iLocalBooks.doneUnpacking(), 10000));
	}

	@Test
	public void currentBookIsRemoved() throws Exception {
		iReader.iActivity.findViewById(R.id.showBooksOpt).performClick();
		BooksListViewActivity books = (BooksListViewActivity) AppHost.startedChild(iReader.iActivity);
		final ListView mine = (ListView) AppHost.showTab(books, 0).findViewById(R.id.list_books);
		assertTrue(AppHost.runUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2, 10000));
		AppHost.choose(mine, "Pulmonology Handbook", "Remove");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is always true with a limit of 0 only lets pending work run, so the
		// removal queued by the dialog's button is done before the checks.
		AppHost.runUntil(() -> true, 0);
		// Both the package file and the unpacked folder must be gone.
		assertFalse(new File(MHUrlBuilder.getBookFullFileName(Reader.BOOK)).exists());
		assertFalse(new File(MHUrlBuilder.getFolderPathFor(Reader.BOOK)).exists());
		// With the current book removed, the reader shows the bundled no_books page, while the
		// cardio book stays installed.
		assertEquals("file:///android_asset/html/no_books.html", iReader.url());
		assertTrue(AppHost.installed("cardio_revision_1_0"));
	}
}
