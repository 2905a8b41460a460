/*
 * Drives the search across books from the reader. It opens search, switches to the multi-book
 * mode, searches for Heart and taps the first result row. It then hands the results activity's
 * outcome back to the reader, which must load the cardio book's ch1.html and show a title naming
 * that book. row skips the adapter's section headers to find that first result.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHSectionedAdapter;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.Reader;

/**
 * The search across books finds a page of the other book and opens that book at it; the title
 * follows the book shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossSearchTest {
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
	public void searchAcrossBooksOpensTheOtherBook() throws Exception {
		iReader.iActivity.findViewById(R.id.searchOpt).performClick();
		Activity search = AppHost.startedChild(iReader.iActivity);
		((RadioGroup) search.findViewById(R.id.radioGrp_searchSwitch)).check(R.id.radio_searchMultipleBooks);
		// The multi-book search is started as a child of the reader, so it is fetched from the
		// reader and not from the first search activity.
		Activity across = AppHost.startedChild(iReader.iActivity);
		((EditText) across.findViewById(R.id.edit_search)).setText("Heart");
		across.findViewById(R.id.go_search).performClick();
		final ListView results = (ListView) across.findViewById(R.id.list_search);
		assertTrue(AppHost.runUntil(() -> row(results) >= 0, 10000));
		results.performItemClick(results, row(results), 0);
		// returnResult passes the across activity's result to the reader, which acts on the chosen
		// row.
		AppHost.returnResult(iReader.iActivity, across);
		assertTrue(AppHost.runUntil(() -> iReader.url().endsWith("cardio_revision_1_0/html/ch1.html"), 10000));
		// The title changes after the URL does; the wait matches "ardio" so that case does not
		// matter, and the assertion below then checks in lower case.
		AppHost.runUntil(() -> ((TextView) iReader.iActivity.findViewById(R.id.titleText)).getText().toString().contains("ardio"), 5000);
		assertTrue(((TextView) iReader.iActivity.findViewById(R.id.titleText)).getText().toString().toLowerCase().contains("cardio"));
	}

	/** The first row that is a result, not a book's header; -1 while there is none. */
	private static int row(ListView aList) {
		// If there are no rows yet, it returns -1, so the runUntil above keeps waiting until
		// results arrive.
		MHSectionedAdapter adapter = (MHSectionedAdapter) aList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (!adapter.getSectionInfoForPosition(i).ibHeaderAtPosition)
				return i;
		return -1;
	}
}
