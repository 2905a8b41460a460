package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import net.pritenia.adaptation.R;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.Reader;
import net.pritenia.drcompanion.persistence.AnnotationsThread;

/**
 * A note written in a page is saved into the page, indexed in the background and found by the
 * notes search.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	private Reader iReader;
	private String iCh1;

	@Before
	public void setUp() throws Exception {
		iReader = new Reader();
		iCh1 = iReader.url().replace("index.html", "html/ch1.html");
		iReader.follow(iCh1);
	}

	@After
	public void tearDown() {
		iReader.end();
	}

	private String page(String aUrl) throws Exception {
		return new String(Files.readAllBytes(new File(aUrl.substring("file://".length())).toPath()), "UTF-8");
	}

	@Test
	public void noteIsSavedIndexedAndFound() throws Exception {
		// the notes index has scanned the books and takes changes
		assertTrue(AppHost.runUntil(() -> AnnotationsThread.annotationSql() != null, 10000));
		AppHost.runUntil(() -> false, 1000);
		String html = page(iCh1).replace("<h2>Asthma</h2>", "<h2><span id=\"0x12345678\">Asthma</span></h2>");
		iReader.iPage.iFunctions.put("fetchNClearAnnotations", "@#0x12345678 Peak flow diary");
		iReader.iPage.iFunctions.put("getPlainHTML", html);
		iReader.iActivity.onHomeButton();
		assertTrue(AppHost.runUntil(() -> page(iCh1).contains("data-note=\"Peak flow diary\""), 10000));
		iReader.iPage.iFunctions.clear();

		iReader.iActivity.findViewById(R.id.searchOpt).performClick();
		Activity search = AppHost.startedChild(iReader.iActivity);
		((RadioGroup) search.findViewById(R.id.radioGrp_searchSwitch)).check(R.id.radio_searchNotes);
		Activity notes = AppHost.startedChild(iReader.iActivity);
		((EditText) notes.findViewById(R.id.edit_search)).setText("peak");
		notes.findViewById(R.id.go_search).performClick();
		final ListView results = (ListView) notes.findViewById(R.id.list_search);
		assertTrue(AppHost.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 10000));
		results.performItemClick(results, 0, results.getAdapter().getItemId(0));
		AppHost.returnResult(iReader.iActivity, notes);
		iReader.pageLoaded();
		assertEquals(iCh1, iReader.url().replaceAll("#.*", ""));
	}
}
