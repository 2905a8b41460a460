/*
 * Drives one Reader through the sample book's tool screens, each test starting on chapter 1 and
 * ending the Reader in tearDown. The private helpers act as a user would: tap clicks a reader
 * button, open expands a list group and clicks its first child, delete long-presses a group and
 * confirms Delete, and type sends key-up events and then advances the main looper. A screen the
 * reader starts is fetched with AppHost.startedChild, and its result goes back through
 * AppHost.returnResult followed by pageLoaded, so the URL asserted next is the page the tool
 * chose.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.Reader;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * The reader's tools on the sample book: bookmarks, history, the page note, settings, search,
 * help, the book's own tools, and the links that leave the book.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {
	private Reader iReader;
	/**
	 * URL of the page the new Reader shows first; iCh1 is built from it, e.g. ".../index.html"
	 * becomes ".../html/ch1.html".
	 */
	private String iIndex;
	private String iCh1;

	@Before
	public void setUp() throws Exception {
		iReader = new Reader();
		iIndex = iReader.url();
		iCh1 = iIndex.replace("index.html", "html/ch1.html");
		// Every test starts on chapter 1, so the Reader has already shown the index and then
		// chapter 1 before any test step.
		iReader.follow(iCh1);
	}

	@After
	public void tearDown() {
		iReader.end();
	}

	private void tap(int aButton) throws Exception {
		iReader.iActivity.findViewById(aButton).performClick();
		// A condition that is already true and a zero timeout serve as one settling step after the
		// click, and this pattern follows every action in these tests.
		AppHost.runUntil(() -> true, 0);
	}

	/** Taps the child row of a group of an expandable list. */
	private static void open(Activity aList, int aGroup) throws Exception {
		ExpandableListView list = (ExpandableListView) aList.findViewById(android.R.id.list);
		list.expandGroup(aGroup);
		AppHost.runUntil(() -> true, 0);
		// The child is packed as (aGroup, child 0) and turned into an index among the visible
		// rows, which exists only because expandGroup ran first; the click uses 0 as the row id.
		list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(aGroup, 0)), 0);
		AppHost.runUntil(() -> true, 0);
	}

	/** Long-presses a group of a list whose groups are all closed, and deletes it. */
	private static void delete(Activity aList, int aGroup) throws Exception {
		ExpandableListView rows = list(aList);
		// The group's flat position equals its place among visible rows only while all groups are
		// closed, as the method's comment requires.
		int flat = rows.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(aGroup));
		// The long-click listener is called directly, with a group view built by the adapter and
		// the flat position passed as both position and id.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getExpandableListAdapter().getGroupView(aGroup, false, null, rows), flat, flat);
		AppHost.tapAction("Delete");
		confirm();
	}

	private static ExpandableListView list(Activity aScreen) {
		return (ExpandableListView) aScreen.findViewById(android.R.id.list);
	}

	/** Types a filter into the list, as on the soft keyboard, and lets the typing pause. */
	private static void type(Activity aList, String aText) throws Exception {
		for (char c : aText.toCharArray()) {
			// Maps a lower-case letter to its key code by its offset from 'a', e.g. 'h' gives
			// KEYCODE_A + 7, which is KEYCODE_H; only 'a' to 'z' map to letters.
			int code = KeyEvent.KEYCODE_A + c - 'a';
			aList.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		// Advances the paused main looper by three seconds, so work delayed until typing stops has
		// run before the caller counts rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Answers the confirmation of the screen with its positive button. */
	private static void confirm() throws Exception {
		// Only the most recently shown dialog is answered, so the confirmation must be the last
		// dialog opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> true, 0);
	}

	/** Writes the page note of the page shown. */
	private void writeNote(String aNote) throws Exception {
		tap(R.id.editNoteOpt);
		// The note dialog is taken as the latest dialog right after the tap, and its positive
		// button saves the text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.note_edit)).setText(aNote);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> true, 0);
	}

	@Test
	public void bookmarksAreAddedListedFilteredDeletedOpenedAndCleared() throws Exception {
		// The note gives chapter 1's bookmark words to be found by at step 138, words that its
		// title does not contain.
		writeNote("Check peak flow");
		tap(R.id.bookmarksAddOpt);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		// A second add on the same page is refused, so the list holds one bookmark per page.
		tap(R.id.bookmarksAddOpt);
		assertEquals("Bookmark already exists", ShadowToast.getTextOfLatestToast());
		iReader.iActivity.onHomeButton();
		iReader.pageLoaded();
		// With a bookmark on the index, the list holds two: "Asthma" for chapter 1 and
		// "Pulmonology Handbook" for the index.
		tap(R.id.bookmarksAddOpt);

		tap(R.id.bookmarksShowOpt);
		Activity bookmarks = AppHost.startedChild(iReader.iActivity);
		ExpandableListView rows = list(bookmarks);
		assertEquals(2, rows.getExpandableListAdapter().getGroupCount());
		bookmarks.findViewById(R.id.searchOpt).performClick();
		// "asth" matches only the chapter 1 title, leaving one group.
		type(bookmarks, "asth");
		assertEquals(1, rows.getExpandableListAdapter().getGroupCount());
		assertEquals("Asthma", ((java.util.Map<?, ?>) rows.getExpandableListAdapter().getGroup(0)).get("T"));
		// by the words of the page's note
		bookmarks.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		// The DEL key brings back the full list, as the history test checks; "peak" then matches
		// only through chapter 1's note.
		type(bookmarks, "peak");
		assertEquals(1, rows.getExpandableListAdapter().getGroupCount());
		assertEquals("Asthma", ((java.util.Map<?, ?>) rows.getExpandableListAdapter().getGroup(0)).get("T"));
		open(bookmarks, 0);
		AppHost.returnResult(iReader.iActivity, bookmarks);
		iReader.pageLoaded();
		// Opening the child of the only remaining group sends chapter 1's URL back to the reader.
		assertEquals(iCh1, iReader.url());

		tap(R.id.bookmarksShowOpt);
		bookmarks = AppHost.startedChild(iReader.iActivity);
		rows = list(bookmarks);
		// Group 0 is "Asthma" here, so only the index bookmark remains.
		delete(bookmarks, 0);
		assertEquals(1, rows.getExpandableListAdapter().getGroupCount());
		assertEquals("Pulmonology Handbook", ((java.util.Map<?, ?>) rows.getExpandableListAdapter().getGroup(0)).get("T"));
		bookmarks.findViewById(R.id.clearOpt).performClick();
		// Clear All acts only after its confirmation, and then no group is left.
		confirm();
		assertEquals(0, list(bookmarks).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void historyListsThePagesReadFiltersOpensOneAndIsCleared() throws Exception {
		// from the options menu
		Menu menu = new RoboMenu(iReader.iActivity);
		// onCreateOptionsMenu fills the menu, so findItem can find the history item.
		iReader.iActivity.onCreateOptionsMenu(menu);
		iReader.iActivity.onOptionsItemSelected(menu.findItem(R.id.showHistoryOpt));
		Activity history = AppHost.startedChild(iReader.iActivity);
		history.findViewById(R.id.searchOpt).performClick();
		// "hand" matches only the index title, "Pulmonology Handbook".
		type(history, "hand");
		assertEquals(1, list(history).getExpandableListAdapter().getGroupCount());
		assertEquals("Pulmonology Handbook", ((java.util.Map<?, ?>) list(history).getExpandableListAdapter().getGroup(0)).get("T"));
		history.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		// DEL restores both pages read in setUp, index and chapter 1.
		assertEquals(2, list(history).getExpandableListAdapter().getGroupCount());
		open(history, 0);
		AppHost.returnResult(iReader.iActivity, history);
		iReader.pageLoaded();
		// Group 0 of the full history opens the index.
		assertEquals(iIndex, iReader.url());

		// The second opening uses the reader's button rather than the menu.
		tap(R.id.showHistoryOpt);
		history = AppHost.startedChild(iReader.iActivity);
		history.findViewById(R.id.clearOpt).performClick();
		confirm();
		assertEquals(0, list(history).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void bookmarksAndHistoryOfPagesWithOneTitleKeepEachPage() throws Exception {
		// two pages named Asthma, both bookmarked and read
		String ch3 = iIndex.replace("index.html", "html/ch3.html");
		// The bookmark added here is chapter 1; the next one is chapter 3, and both are titled
		// "Asthma".
		tap(R.id.bookmarksAddOpt);
		iReader.follow(ch3);
		tap(R.id.bookmarksAddOpt);
		iReader.iActivity.onHomeButton();
		iReader.pageLoaded();

		tap(R.id.showHistoryOpt);
		Activity history = AppHost.startedChild(iReader.iActivity);
		// The third history group is chapter 3's "Asthma", and opening it leads to chapter 3, not
		// chapter 1, so entries are told apart by page, not by title.
		assertEquals("Asthma", ((java.util.Map<?, ?>) list(history).getExpandableListAdapter().getGroup(2)).get("T"));
		open(history, 2);
		AppHost.returnResult(iReader.iActivity, history);
		iReader.pageLoaded();
		assertEquals(ch3, iReader.url());

		// Bookmark group 0 is chapter 1 and group 1 is chapter 3, each opening its own page.
		openBookmark(0, -1);
		assertEquals(iCh1, iReader.url());
		openBookmark(1, -1);
		assertEquals(ch3, iReader.url());
		// the second goes, the first stays
		openBookmark(0, 1);
		assertEquals(iCh1, iReader.url());
	}

	/** Shows the bookmarks, deletes one first unless aDelete is -1, and opens one. */
	private void openBookmark(int aGroup, int aDelete) throws Exception {
		tap(R.id.bookmarksShowOpt);
		Activity bookmarks = AppHost.startedChild(iReader.iActivity);
		if (aDelete >= 0) {
			int count = list(bookmarks).getExpandableListAdapter().getGroupCount();
			delete(bookmarks, aDelete);
			assertEquals(count - 1, list(bookmarks).getExpandableListAdapter().getGroupCount());
		}
		open(bookmarks, aGroup);
		AppHost.returnResult(iReader.iActivity, bookmarks);
		iReader.pageLoaded();
	}

	@Test
	public void pageNoteIsWrittenAndShown() throws Exception {
		writeNote("Check peak flow");
		// The note file's path is derived from the page URL, and the file holds the note's text
		// alone, in UTF-8.
		String notes = MHUrlBuilder.getNoteFileFromUrl(iCh1);
		assertEquals("Check peak flow", new String(Files.readAllBytes(new File(notes).toPath()), "UTF-8"));
		TextView bar = (TextView) iReader.iActivity.findViewById(R.id.noteText);
		// The note bar of the reader shows the saved text.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Check peak flow", bar.getText().toString());
	}

	@Test
	public void settingsChangeTheFontSizeAndPageStyle() throws Exception {
		tap(R.id.showSettingsOpt);
		Activity settings = AppHost.startedChild(iReader.iActivity);
		((RadioGroup) settings.findViewById(R.id.rg_font_size)).check(R.id.radio_large);
		((RadioGroup) settings.findViewById(R.id.rg_page_style)).check(R.id.radio_normal);
		// Leaving settings by Back hands the choice back, after which the book's CSS files hold
		// the new values.
		settings.onBackPressed();
		AppHost.returnResult(iReader.iActivity, settings);
		String css = MHUrlBuilder.getFolderPathFor(Reader.BOOK) + "css/";
		// The large font writes 20px into main-normal.css.
		assertTrue(new String(Files.readAllBytes(new File(css + "main-normal.css").toPath()), "UTF-8").contains("20px"));
		// The normal page style hides the rules marked .iphone-style in book.css.
		assertTrue(new String(Files.readAllBytes(new File(css + "book.css").toPath()), "UTF-8").contains(".iphone-style { display: none; }"));
		// the book's stylesheet keeps each of its marked parts
		assertTrue(new String(Files.readAllBytes(new File(css + "book.css").toPath()), "UTF-8").contains("@media print"));

		// a style read back from the preferences file, as after a restart, is no literal
		LocalBooks.iLocalBooks.applyPageStyle("iphone", Reader.BOOK);
		// Switching to "iphone" and then back with an equal but distinct string object must give
		// the same hiding rule as the radio button did.
		LocalBooks.iLocalBooks.applyPageStyle(new String("normal"), Reader.BOOK);
		assertTrue(new String(Files.readAllBytes(new File(css + "book.css").toPath()), "UTF-8").contains(".iphone-style { display: none; }"));
	}

	@Test
	public void searchFindsAPageAndOpensIt() throws Exception {
		tap(R.id.searchOpt);
		Activity search = AppHost.startedChild(iReader.iActivity);
		((EditText) search.findViewById(R.id.edit_search)).setText("Pneumonia");
		search.findViewById(R.id.go_search).performClick();
		final ListView results = (ListView) search.findViewById(R.id.list_search);
		// The search runs in the background; the test waits up to 10000 ms for exactly one result
		// row.
		assertTrue(AppHost.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 10000));
		results.performItemClick(results, 0, results.getAdapter().getItemId(0));
		AppHost.runUntil(() -> true, 0);
		AppHost.returnResult(iReader.iActivity, search);
		iReader.pageLoaded();
		// The one hit for "Pneumonia" is chapter 2.
		assertEquals(iIndex.replace("index.html", "html/ch2.html"), iReader.url());
	}

	@Test
	public void helpBookToolsAndOutsideLinks() throws Exception {
		tap(R.id.toolsOpt);
		Activity tools = AppHost.startedChild(iReader.iActivity);
		// The tools screen takes its title and its start page from the book's book_tools folder.
		assertEquals("Peak flow", tools.getTitle().toString());
		assertEquals("file://" + MHUrlBuilder.getFolderPathFor(Reader.BOOK) + "book_tools/peakflow/index.html",
				((android.webkit.WebView) tools.findViewById(R.id.webView)).getUrl());

		iReader.iActivity.onInfoButton();
		// The info button shows the help page bundled in the app's assets.
		assertEquals("file:///android_asset/html/help.html", iReader.url());
		// This link of the help page returns the reader to the book's index.
		iReader.follow("pritenia-introviewcontroller-startviewer-button://");
		assertEquals(iIndex, iReader.url());
		// the device's browser, whichever it is, takes the link
		ComponentName anyBrowser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		// An https VIEW filter with BROWSABLE and DEFAULT lets the package manager resolve the
		// link to the added activity.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(iReader.iActivity.getPackageManager()).addActivityIfNotPresent(anyBrowser);
		shadowOf(iReader.iActivity.getPackageManager()).addIntentFilterForActivity(anyBrowser, web);
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// link must reach the added browser; checking is turned off again right after.
		shadowOf(iReader.iActivity.getApplication()).checkActivities(true);
		iReader.follow("https://example.org/guideline");
		shadowOf(iReader.iActivity.getApplication()).checkActivities(false);
		Intent browser = shadowOf(iReader.iActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/guideline", browser.getDataString());
		iReader.follow("pritenia-helpviewcontroller-feedback-button://");
		Intent mail = shadowOf(iReader.iActivity).getNextStartedActivity();
		// Accepts either a direct SEND intent or a chooser whose EXTRA_INTENT wraps SEND.
		assertEquals(Intent.ACTION_SEND, Intent.ACTION_CHOOSER.equals(mail.getAction())
				? ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction() : mail.getAction());
	}
}
