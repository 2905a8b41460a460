/*
 * Drives the selection menu of chapter 1 by calling the page's selection interface through
 * reflection, as the page's script would. report sets iReader.iPage.iSelection and calls
 * onSelectionChanged with two sizes, the word and two JSON rectangles; select then waits up to
 * five seconds for a popup window to show. Values put into iReader.iPage.iFunctions under script
 * function names are set before the actions that use them. Each menu action is chosen by its title
 * through AppHost.tapAction, and its effect is read from the clipboard, the started search screen,
 * or chapter 1's HTML file on disk.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import net.pritenia.adaptation.R;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.Reader;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * A word selected in a page offers Copy, Search, Highlight and Remove All, each doing its work;
 * the menu goes when the selection ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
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

	private String page() throws Exception {
		return new String(Files.readAllBytes(new File(iCh1.substring("file://".length())).toPath()), "UTF-8");
	}

	/** The page's selection tracker reports the word selected, as after a long touch. */
	private void select(String aWord) throws Exception {
		report(aWord);
		// The wait's result is not checked here; the actions that follow fail if no menu appeared.
		AppHost.runUntil(() -> menuShown(), 5000);
	}

	/** The page's selection tracker, on the page's thread, reports the word selected. */
	private void report(String aWord) throws Exception {
		iReader.iPage.iSelection = aWord;
		Object tracker = iReader.shadow().getJavascriptInterface("MHSelectionIntf");
		// The method is found by name and five String parameters, so getMethod throws
		// NoSuchMethodException if that signature changes.
		Method changed = tracker.getClass().getMethod("onSelectionChanged", String.class, String.class, String.class, String.class, String.class);
		changed.invoke(tracker, "320", "900", aWord, "{\"left\":10,\"top\":40,\"right\":60,\"bottom\":58,\"bottomOffset\":18}",
				"{\"left\":10,\"top\":40,\"right\":60,\"bottom\":58,\"scrollX\":0,\"scrollY\":0}");
	}

	private static boolean menuShown() {
		// True only while the latest popup exists and is showing; a popup that was dismissed makes
		// it false.
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
	}

	@Test
	public void aSelectionReportedTwiceShowsItsMenuAndTheEndTakesItAway() throws Exception {
		// two reports before the screen has drawn the first
		report("Asthma");
		// The second report arrives before the first menu is drawn, and one showing menu must
		// still result.
		report("Asthma");
		assertTrue(AppHost.runUntil(() -> menuShown(), 5000));
		// the page ends the selection
		Object tracker = iReader.shadow().getJavascriptInterface("MHSelectionIntf");
		tracker.getClass().getMethod("endSelectionMode").invoke(tracker);
		// The menu is checked only after the page has answered the call that ends the selection.
		assertTrue(AppHost.runUntil(() -> iReader.iPage.answered(), 5000));
		AppHost.runUntil(() -> true, 0);
		assertFalse(menuShown());
	}

	@Test
	public void selectionMenuCopiesSearchesHighlightsAndRemoves() throws Exception {
		assertTrue(LocalBooks.hasSelectionTracker(Reader.BOOK));
		// "Y" for the highlight toggle, no stored annotations, and chapter 1's HTML with "Asthma"
		// wrapped in a highlight span.
		iReader.iPage.iFunctions.put("highlightToggle4HtmlSelection", "Y");
		iReader.iPage.iFunctions.put("fetchNClearAnnotations", "");
		iReader.iPage.iFunctions.put("getPlainHTML", page().replace("<h2>Asthma</h2>", "<h2><span class=\"mhHighlight\">Asthma</span></h2>"));

		select("Asthma");
		AppHost.tapAction("Copy");
		AppHost.runUntil(() -> ((ClipboardManager) iReader.iActivity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip(), 5000);
		assertEquals("Asthma", ((ClipboardManager) iReader.iActivity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString());

		select("Asthma");
		AppHost.tapAction("Search");
		Activity search = AppHost.startedChild(iReader.iActivity);
		assertEquals("Asthma", ((EditText) search.findViewById(R.id.edit_search)).getText().toString());
		search.onBackPressed();
		AppHost.returnResult(iReader.iActivity, search);

		select("Asthma");
		AppHost.tapAction("Highlight");
		// The highlight is written into the chapter file on disk, with a span id of mhH0.
		assertTrue(AppHost.runUntil(() -> page().contains("class=\"mhHighlight\""), 5000));
		assertTrue(page().contains("id=\"mhH0\""));

		// Set before selecting, so the next menu offers Remove All.
		iReader.iPage.iFunctions.put("enableRemoveAllHighlights", "Y");
		select("Asthma");
		AppHost.tapAction("Remove All");
		// Once highlights are removed, the file holds no mhHighlight class or id.
		assertTrue(AppHost.runUntil(() -> !page().contains("mhHighlight"), 5000));
		assertFalse(page().contains("mhHighlight"));
	}
}
