/*
 * Searches the SQL database of the currently open book. A search id chosen in the UI maps to one
 * of four display tables. The binder asks this class for the database, the query, the suggestion
 * query, the columns and the title, and a selected row returns its url to the caller. On resume, a
 * search text found in the transient store is loaded into the binder state together with the first
 * search id, and the search starts at once.
 */
package net.pritenia.drcompanion.ui;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.LocalBooks;

public class SearchActivity extends MHViewActivity implements MHuiHandlers.MHUIintf, MHSearchViewUIbinder.MHSearchMetadataIntf {

	public final static int ID = 5;

	
	@Override
	public int applicationMode() {
		return (LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0);
	}

	
	@Override
	protected void create() throws Exception {
		bindUI(ID, this);
		((MHSearchViewUIbinder)iMHUIBinder).setSearchSwitchIntf(WebViewActivity.iSearchActivitiesSwitch);
		((MHSearchViewUIbinder)iMHUIBinder).bindSearchSwitch();
	}
	/**
	 * Any unknown id falls back to table 0. For example, SEARCHID_3 gives 2.
	 */
	int searchId2tableIndex(int searchId) {
		int retval = 0;

		if (searchId == MHSystem.MHResources.SEARCHID_1)
			retval = 0;
		else if (searchId == MHSystem.MHResources.SEARCHID_2)
			retval = 1;
		else if (searchId == MHSystem.MHResources.SEARCHID_3)
			retval = 2;
		else if (searchId == MHSystem.MHResources.SEARCHID_4)
			retval = 3;

		return retval;
	}
	@Override
	public MHSqlDb openSearchDb(int searchId) throws Exception {
		return LocalBooks.iLocalBooks.getBooksSql();
	}
	@Override
	public String constructSqlQuery(int searchId, Vector<String>args) {
		BooksSql booksSql = LocalBooks.iLocalBooks.getBooksSql();
		String query = null;

		// Warns only when unpacking is unfinished and the database file is also absent, and the
		// query stays null in that case.
		if (!LocalBooks.iLocalBooks.doneUnpacking() && !booksSql.dbFileExists()) {
			MHWidget.MHBubble.showText(MHSystem.MHResources.TASK_UNPACK_NOT_FINISHED);		
		} else {
			int tableIndex = searchId2tableIndex(searchId);

			String[] qargs = { args.get(0) };	//display query expects 1 arg for now...
			query = booksSql.constructDisplayQueryFor(tableIndex, qargs);
			// When constructDisplayQueryFor sets the argument to null, args is emptied too, so no
			// argument goes with the query.
			if (qargs[0] == null)
				args.removeAllElements();
		}
		return query;
	}

	@Override
	public String	constructSqlSuggestion(int searchId, Vector<String>args) {
		// Suggestions use exactly the same query as a full search.
		return constructSqlQuery(searchId, args);
	}

	@Override
	public String getDisplayTitleFor(int searchId) {
		int tableIndex = searchId2tableIndex(searchId);
		BooksSql booksSql = LocalBooks.iLocalBooks.getBooksSql();
		return booksSql.getDisplayTitleFor(tableIndex);
	}

	@Override
	public String[] getFromColumns() {
		return BooksSql.DISPLAY_COLS;
	}

	@Override
	public void loadState(Map<String, Object> map) {
		((MHSearchViewUIbinder)iMHUIBinder).loadState(map);
	}
	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}

	@Override
	public void saveState(Map<String, Object> map) {
		((MHSearchViewUIbinder)iMHUIBinder).saveState(map);
	}


	@Override
	public void onItemSelected(MHSqlDb.MHCursor cursor) {
		MHLauncher.finishWithData(this, Activity.RESULT_OK, cursor.getString("url"));
	}


	@Override
	public void onResume() {
		// a search text left in the transient store starts a new search right away
		String searchText = (String) MHUtils.MHTransientStore.get(String.class);
		// The store is emptied on every resume, so a search text triggers only one search.
		MHUtils.MHTransientStore.clear();

		if (searchText != null) {
			super._onResume();
			Map<String, Object> state = new HashMap<String, Object>();
			// The search text and SEARCHID_1 go into the state before loadState, so the binder
			// shows them when the search runs.
			state.put("Sr", searchText);
			state.put("Tr", MHSystem.MHResources.SEARCHID_1);
			((MHSearchViewUIbinder)iMHUIBinder).loadState(state);
			resume();
			if (iMHSearchIntf != null) {
				iMHSearchIntf.viewStarted();
				iMHSearchIntf.onSearch(searchText, -1);
			}
		} else {
			// With no pending search text, the normal resume path runs.
			super.onResume();
		}
	}
}
