/*
 * Decides which of three searches may run and starts it as a sub-activity of the reader,
 * remembering the choice in iLastChosenId. allowsSwitchTo checks each search's condition. switchTo
 * closes the shown search screen before starting another. launchEitherOf falls back to a second
 * search, and launchLast reopens the remembered one.
 */
package net.pritenia.drcompanion.books;

import android.app.Activity;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.persistence.AnnotationsThread;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.ui.AnnotationsSearchActivity;
import net.pritenia.drcompanion.ui.CrossSearchActivity;
import net.pritenia.drcompanion.ui.SearchActivity;

/**
 * Chooses among the three searches (this book, all books, notes), each started from the reader
 * so that its result comes back there. A search is allowed when there is something to search:
 * an open book, several books, a notes index.
 */
public class SearchActivitiesSwitch implements MHSearchViewUIbinder.MHSearchSwitchIntf {
	/**
	 * 0 means no search has been chosen yet, and lastId then picks one.
	 */
	public int iLastChosenId;
	private final MHUrlBuilder iUrlBuilder;
	private final Activity iReader;

	public SearchActivitiesSwitch(MHUrlBuilder aUrlBuilder, Activity aReader, int aLastChosenId) {
		iUrlBuilder = aUrlBuilder;
		iReader = aReader;
		iLastChosenId = aLastChosenId;
	}

	@Override
	public boolean allowsSwitchTo(int aId) {
		if (aId == MHSystem.MHResources.SEARCH_SINGLE_BOOK)
			return iUrlBuilder.anyBookSelected();
		if (aId == MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS)
			return !LocalBooks.iLocalBooks.singleBookOnly();
		if (aId == MHSystem.MHResources.SEARCH_NOTES)
			return AnnotationsThread.annotationSql() != null;
		// Any other id is refused.
		return false;
	}

	@Override
	public boolean switchTo(int aId, MHViewActivity aView) {
		if (!allowsSwitchTo(aId))
			return false;
		// The shown search screen finishes with RESULT_CANCELED, then the new search starts with
		// no text.
		MHLauncher.finish(aView, Activity.RESULT_CANCELED);
		launch(aId, null);
		return true;
	}

	public boolean launchEitherOf(int aFirst, int aSecond, String aSearchText) {
		if (allowsSwitchTo(aFirst))
			return launch(aFirst, aSearchText);
		// For example, with no book open, launchEitherOf(SEARCH_SINGLE_BOOK, SEARCH_NOTES, text)
		// starts the notes search if a notes index exists; otherwise it returns false.
		return allowsSwitchTo(aSecond) && launch(aSecond, aSearchText);
	}

	public boolean allowsSwitchToLast() {
		return allowsSwitchTo(lastId());
	}

	public boolean launchLast() {
		return allowsSwitchToLast() && launch(lastId(), null);
	}

	/** The last search chosen, at first the first one allowed. */
	private int lastId() {
		if (iLastChosenId != 0)
			return iLastChosenId;
		// For example, with no book open and a single book only, this gives the notes search if
		// its index exists. If nothing is allowed, it falls through to the single-book search,
		// which launchLast then refuses.
		for (int id : new int[] { MHSystem.MHResources.SEARCH_SINGLE_BOOK, MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS,
				MHSystem.MHResources.SEARCH_NOTES })
			if (allowsSwitchTo(id))
				return id;
		return MHSystem.MHResources.SEARCH_SINGLE_BOOK;
	}

	private boolean launch(int aId, String aSearchText) {
		// The choice is stored before starting, so a later launchLast reopens it.
		iLastChosenId = aId;
		// Callers check allowsSwitchTo first, so the final branch is reached only for the notes
		// search.
		if (aId == MHSystem.MHResources.SEARCH_SINGLE_BOOK)
			MHLauncher.startSubActivityForResult(iReader, SearchActivity.class, SearchActivity.ID, aSearchText);
		else if (aId == MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS)
			MHLauncher.startSubActivityForResult(iReader, CrossSearchActivity.class, CrossSearchActivity.ID, aSearchText);
		else
			MHLauncher.startSubActivityForResult(iReader, AnnotationsSearchActivity.class, AnnotationsSearchActivity.ID, aSearchText);
		return true;
	}
}
