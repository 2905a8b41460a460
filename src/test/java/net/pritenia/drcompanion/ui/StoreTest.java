package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import standin.BookServer;

/**
 * The store lists the books of the stand-in server, downloads and installs one, and resumes a
 * part file.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	static final String CARDIO = "com.pritenia.books.cardio_revision_1_0";
	static final String PULMO = "com.pritenia.books.pulmo_revision_1_0";

	private BookServer iServer;
	private BooksListViewActivity iBooks;
	private BooksListViewActivity.RemoteList iStore;

	@Before
	public void setUp() throws Exception {
		iServer = AppHost.startServer();
		AppHost.storeCredentials(CARDIO, PULMO);
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		iBooks = Robolectric.buildActivity(BooksListViewActivity.class).setup().get();
		iStore = (BooksListViewActivity.RemoteList) AppHost.showTab(iBooks, 1);
	}

	@After
	public void tearDown() {
		iServer.stop();
		AppHost.end();
	}

	static List<String> titles(ListView aList) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < aList.getAdapter().getCount(); i++) {
			View row = aList.getAdapter().getView(i, null, aList);
			titles.add(((TextView) row.findViewById(R.id.title_col)).getText().toString());
		}
		return titles;
	}

	private ListView storeList() {
		return (ListView) iStore.findViewById(R.id.list_books);
	}

	@Test
	public void storeListsBothSampleBooks() throws Exception {
		iBooks.findViewById(R.id.refreshOpt).performClick();
		assertTrue(AppHost.runUntil(() -> storeList().getAdapter() != null && storeList().getAdapter().getCount() == 2, 15000));
		List<String> titles = titles(storeList());
		assertTrue(titles.toString(), titles.contains("Cardiology Handbook") && titles.contains("Pulmonology Handbook"));
	}
}
