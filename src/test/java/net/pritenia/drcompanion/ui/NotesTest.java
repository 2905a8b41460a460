package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.PageWebView;
import net.pritenia.drcompanion.Reader;
import net.pritenia.drcompanion.persistence.AnnotationsThread;

/**
 * A note written in a page is saved into the page, indexed in the background and found by the
 * notes search; when a reinstall replaces the page, the note is kept and shown on the saved-notes
 * pad.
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

	/** The page's part: a note written on the heading, saved when the reader leaves the page. */
	private void saveNote() throws Exception {
		// the page has answered what the app asked of it before, and the notes index takes changes
		assertTrue(AppHost.runUntil(() -> iReader.iPage.answered() && indexTakesChanges(), 20000));
		String html = page(iCh1).replace("<h2>Asthma</h2>", "<h2><span id=\"0x12345678\">Asthma</span></h2>");
		iReader.iPage.iFunctions.put("fetchNClearAnnotations", "@#0x12345678 Peak flow diary");
		iReader.iPage.iFunctions.put("getPlainHTML", html);
		iReader.iActivity.onHomeButton();
		assertTrue(AppHost.runUntil(() -> page(iCh1).contains("data-note=\"Peak flow diary\""), 10000));
		iReader.iPage.iFunctions.clear();
	}

	/**
	 * Whether the notes index takes changes: it has scanned the books and has its handler, without
	 * which a change is dropped.
	 */
	private static boolean indexTakesChanges() throws Exception {
		AnnotationsThread index = AnnotationsThread.annotationsThread();
		if (index == null)
			return false;
		java.lang.reflect.Field handler = AnnotationsThread.class.getDeclaredField("iAnnotationsHandler");
		handler.setAccessible(true);
		return handler.get(index) != null;
	}

	/** Whether the notes index, which takes changes in the background, holds a word. */
	private static boolean indexed(String aWord) {
		try (Cursor c = AnnotationsThread.annotationSql().rawQuery("select url from annotations where searchTerms like ?",
				new String[] { "%" + aWord + "%" })) {
			return c.getCount() > 0;
		} catch (Exception e) {
			// the index is busy
			return false;
		}
	}

	@Test
	public void noteIsSavedIndexedAndFound() throws Exception {
		saveNote();
		assertTrue(AppHost.runUntil(() -> indexed("peak"), 10000));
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

	@Test
	public void notesOfAReinstalledPageAreShownOnThePad() throws Exception {
		saveNote();
		iReader.iActivity.findViewById(R.id.showBooksOpt).performClick();
		BooksListViewActivity books = (BooksListViewActivity) AppHost.startedChild(iReader.iActivity);
		final ListView store = (ListView) AppHost.showTab(books, 1).findViewById(R.id.list_books);
		assertTrue(AppHost.runUntil(() -> store.getAdapter() != null && store.getAdapter().getCount() == 1, 10000));
		AppHost.choose(store, "Pulmonology Handbook", "Reinstall");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final File saved = new File(MHUrlBuilder.getAnnotationsFileFromUrl(iCh1));
		assertTrue(AppHost.runUntil(() -> saved.exists() && AppHost.installed(Reader.BOOK), 20000));

		AppHost.choose(AppHost.listTab(books, 0, 1), "Pulmonology Handbook", "Open");
		assertTrue(AppHost.runUntil(() -> iReader.url().endsWith("/index.html"), 10000));
		iReader.pageLoaded();
		iReader.follow(iCh1);
		PageWebView page = (PageWebView) Shadow.extract(iReader.page());
		assertTrue(page.iScripts.get(page.iScripts.size() - 1).contains("pritenia-shownotes-button://"));
		iReader.follow("pritenia-shownotes-button://");
		LinearLayout pane = (LinearLayout) iReader.iActivity.findViewById(R.id.webLinearLayout);
		WebView pad = (WebView) pane.getChildAt(1);
		assertTrue(shadowOf(pad).getLastLoadDataWithBaseURL().data.contains("Peak flow diary"));
		// after the pad's first navigation, a link to a web page does not load in the pad, which
		// has the app's bridge
		WebViewClient padClient = shadowOf(pad).getWebViewClient();
		padClient.shouldOverrideUrlLoading(pad, iCh1);
		assertTrue(padClient.shouldOverrideUrlLoading(pad, "https://example.org/asthma.html"));
	}
}
