package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;

/**
 * The reader's own data for the book shown: the pages read (histories, with the current one),
 * the bookmarks, and each page's note. Histories and bookmarks are kept in the book's folder
 * (<id>.ast, <id>.bkm), a page's note beside the page (.nts); the last book read is a
 * preference.
 */
public class WebViewMetadata {
	private static final String LAST_BOOK_KEY = "lastBookId";

	public Vector<Object> iHistories = new Vector<Object>();
	public Vector<Object> iBookmarks = new Vector<Object>();
	private int iCurrentIdx = -1;
	private int iGoneTo = -1;

	public static String loadBookId() {
		MHSystem.MHPreferences pref = MHSystem.MHPreferences.create();
		String id = pref.getString(LAST_BOOK_KEY);
		pref.destroy();
		return id;
	}

	private static void storeBookId(String aId) {
		MHSystem.MHPreferences pref = MHSystem.MHPreferences.create();
		Object edit = pref.openEdit();
		if (aId == null)
			pref.remove(edit, LAST_BOOK_KEY);
		else
			pref.putString(edit, LAST_BOOK_KEY, aId);
		pref.closeEdit(edit);
		pref.destroy();
	}

	public static void clearBookId() {
		storeBookId(null);
	}

	public void load(String aShortBookId) {
		clear();
		FileInputStream in = null;
		try {
			in = new FileInputStream(MHUrlBuilder.getAssetsFullFileName(aShortBookId));
			iCurrentIdx = new BooksJson().loadAssets(in, iHistories);
			for (Object h : iHistories)
				((MHMetadata.History) h).setUrl(((MHMetadata.History) h).url());
		} catch (Exception e) {
			iHistories.clear();
		} finally {
			MHUtils.closeNignoreException(in);
		}
		if (iCurrentIdx >= iHistories.size())
			iCurrentIdx = iHistories.size() - 1;
		try {
			in = new FileInputStream(MHUrlBuilder.getBookmarksFullFileName(aShortBookId));
			new BooksJson().loadBookmarks(in, iBookmarks);
		} catch (Exception e) {
			iBookmarks.clear();
		} finally {
			MHUtils.closeNignoreException(in);
		}
		if (currentHistory() != null)
			currentHistory().iNote = noteFor(currentHistory().url());
	}

	public void store(String aShortBookId) {
		if (aShortBookId == null)
			return;
		storeBookId(aShortBookId);
		saveFiles(aShortBookId);
	}

	private void saveFiles(String aShortBookId) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(MHUrlBuilder.getAssetsFullFileName(aShortBookId));
			new BooksJson().storeAssets(out, iHistories, iCurrentIdx);
			out = new FileOutputStream(MHUrlBuilder.getBookmarksFullFileName(aShortBookId));
			new BooksJson().storeBookmarks(out, iBookmarks);
		} catch (Exception e) {
			MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
		} finally {
			MHUtils.closeNignoreException(out);
		}
	}

	public void clear() {
		iHistories.clear();
		iBookmarks.clear();
		iCurrentIdx = -1;
		iGoneTo = -1;
	}

	/** The page to open: the current history's, else the book's index page. */
	public String restoreForCurrentBookID(MHUrlBuilder aUrlBuilder, Object aUnused) {
		MHMetadata.History h = currentHistory();
		if (h != null && h.url() != null)
			return h.url();
		return "file://" + MHUrlBuilder.getFolderPathFor(aUrlBuilder.isCurrentBookID) + "index.html";
	}

	public MHMetadata.History currentHistory() {
		return historyAt(iCurrentIdx);
	}

	public MHMetadata.History historyAt(int aIdx) {
		return aIdx >= 0 && aIdx < iHistories.size() ? (MHMetadata.History) iHistories.get(aIdx) : null;
	}

	public void clearHistories() {
		MHMetadata.History current = currentHistory();
		iHistories.clear();
		iGoneTo = -1;
		iCurrentIdx = -1;
		if (current != null) {
			iHistories.add(current);
			iCurrentIdx = 0;
		}
	}

	public boolean canGoBack() {
		return iCurrentIdx > 0;
	}

	public boolean canGoFwd() {
		return iCurrentIdx >= 0 && iCurrentIdx < iHistories.size() - 1;
	}

	public MHMetadata.History goBackHistory() {
		return goToHistory(iCurrentIdx - 1);
	}

	public MHMetadata.History goForwardHistory() {
		return goToHistory(iCurrentIdx + 1);
	}

	/** The history to open; the next page shown becomes it. */
	public MHMetadata.History goToHistory(int aIdx) {
		MHMetadata.History h = historyAt(aIdx);
		if (h != null)
			iGoneTo = aIdx;
		return h;
	}

	public int goneToHistoryPage() {
		return iGoneTo;
	}

	public boolean hasGoneToHistoryPage() {
		return iGoneTo >= 0;
	}

	/** The current history is kept in the list itself; this gives its place. */
	public int storeCurrentHistoryToHistories() {
		return iCurrentIdx;
	}

	public int findHistoryFor(String aUrl) {
		return MHMetadata.History.lookup(iHistories, aUrl);
	}

	/**
	 * The place of the page now shown: a history gone to, or a page already read, keeps its
	 * place; a new page drops the pages ahead of the one left and goes last.
	 */
	public int updateHistory(int aLeftIdx, int aUpdateIdx) {
		if (aUpdateIdx >= 0 && aUpdateIdx < iHistories.size())
			return aUpdateIdx;
		while (iHistories.size() > aLeftIdx + 1)
			iHistories.remove(iHistories.size() - 1);
		return iHistories.size();
	}

	public void setCurrentHistory(int aIdx, MHMetadata.History aHistory) {
		iGoneTo = -1;
		if (aHistory == null)
			return;
		if (aIdx >= iHistories.size()) {
			iHistories.add(aHistory);
			aIdx = iHistories.size() - 1;
		} else
			iHistories.set(aIdx, aHistory);
		iCurrentIdx = aIdx;
		aHistory.iNote = noteFor(aHistory.url());
	}

	public MHMetadata.Bookmark bookmarkAt(int aIdx) {
		return aIdx >= 0 && aIdx < iBookmarks.size() ? (MHMetadata.Bookmark) iBookmarks.get(aIdx) : null;
	}

	/** false when the page is bookmarked already. */
	public boolean bookmarkCurrentPage() {
		MHMetadata.History h = currentHistory();
		for (Object o : iBookmarks)
			if (((MHMetadata.Bookmark) o).iUrl.equals(h.url()))
				return false;
		iBookmarks.add(new MHMetadata.Bookmark(h.url(), h.iTitle, h.iDescription));
		return true;
	}

	public void assignNoteToBookmark(MHMetadata.Bookmark aBookmark) {
		aBookmark.iNote = noteFor(aBookmark.iUrl);
	}

	private static String noteFor(String aUrl) {
		return aUrl == null ? null : MHUtils.MHString.readStringFromFile(MHUrlBuilder.getNoteFileFromUrl(aUrl));
	}

	/** The page note of the current page, read and written through its .nts file. */
	public MHDialogs.MHEditNoteIntf getNoteIntf() {
		return new MHDialogs.MHEditNoteIntf() {
			@Override
			public String getNote() {
				MHMetadata.History h = currentHistory();
				return h == null ? null : h.iNote;
			}

			@Override
			public void setNote(String aNote) {
				MHMetadata.History h = currentHistory();
				if (h == null)
					return;
				String file = MHUrlBuilder.getNoteFileFromUrl(h.url());
				if (aNote == null || aNote.trim().length() == 0) {
					new File(file).delete();
					h.iNote = null;
				} else if (MHUtils.MHString.writeStringToFile(aNote, file))
					h.iNote = aNote;
			}
		};
	}

	public boolean savedAnnotationsForCurrentPageExist() {
		MHMetadata.History h = currentHistory();
		return h != null && new File(MHUrlBuilder.getAnnotationsFileFromUrl(h.url())).exists();
	}

	/** The notes and highlights saved from the current page before an update replaced it. */
	public String getSavedAnnotationsForCurrentPageAsHtml() {
		MHMetadata.History h = currentHistory();
		return h == null ? null : MHUtils.MHString.readStringFromFile(MHUrlBuilder.getAnnotationsFileFromUrl(h.url()));
	}

	/**
	 * Drops the histories and bookmarks of pages an update removed (names one a line), for the
	 * given book or, with null, the current one.
	 */
	public void runIntegrityCheckFor(String aShortBookId, String aRemovedFiles) {
		WebViewMetadata data = this;
		if (aShortBookId != null) {
			data = new WebViewMetadata();
			data.load(aShortBookId);
		}
		for (String removed : aRemovedFiles.split("\n")) {
			if (removed.length() == 0)
				continue;
			for (int i = data.iHistories.size() - 1; i >= 0; i--)
				if (data.historyAt(i).url() != null && data.historyAt(i).url().endsWith(removed) && i != data.iCurrentIdx) {
					data.iHistories.remove(i);
					if (i < data.iCurrentIdx)
						data.iCurrentIdx--;
				}
			for (int i = data.iBookmarks.size() - 1; i >= 0; i--)
				if (data.bookmarkAt(i).iUrl != null && data.bookmarkAt(i).iUrl.endsWith(removed))
					data.iBookmarks.remove(i);
		}
		if (aShortBookId != null)
			data.saveFiles(aShortBookId);
	}
}
