/*
 * Runs a search screen: bindTo picks a layout, trims the scope radio buttons, attaches an
 * initially empty cursor adapter and wires the Go button, the text box, the scope group and the
 * result list to an MHSearchHandler. That handler opens the database for the current scope id
 * (iSearchTerms), asks MHSearchMetadataIntf for SQL and arguments, and swaps the resulting cursor
 * into the list. Searches are ignored until the handler's viewStarted clears ibStartup. Typing
 * schedules one delayed suggestion through TextHandler, and every explicit action cancels it
 * first. bindTo must run before bindSearchSwitch, loadState and saveState, which use the views it
 * stores.
 */
package net.pritenia.adaptation.uial.binders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;

import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHSearchViewUIbinder extends MHuiHandlers.MHUIBinder {
	/**
	 * Latest text of the search box, kept current by TextHandler and saved and restored under
	 * I_SR.
	 */
	String iSr = null;
	TextHandler iTextHandler = null;
	SegmentedRadioGroup iRadioGroup = null;
	EditText iEdt = null;
	/**
	 * Checked scope radio id, or 0 when the layout has no scope group; loadState turns a missing
	 * or -1 value into SEARCHID_1.
	 */
	int iSearchTerms = -1;
	ListView iList = null;
	MHViewActivity iView = null;
	MHSearchHandler iMHSearchHandler = null;
	
	/**
	 * Keys used in the saveState and loadState map.
	 */
	public static final String I_SEARCHTERMS = "Tr";
	public static final String I_SR = "Sr";
	static final String I_CURSORPOS = "Cp";
	
	static final int[] iSearchSwitchRadioBtns = new int[]{
		MHSystem.MHResources.SEARCH_SINGLE_BOOK
	,	MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS
	,	MHSystem.MHResources.SEARCH_NOTES
	} ;
	/**
	 * Scope radio ids in layout order; a title for the first one decides which layout bindTo uses.
	 */
	static final int[] iRadioBtns = new int[] {
		MHSystem.MHResources.SEARCHID_1
		,MHSystem.MHResources.SEARCHID_2
		,MHSystem.MHResources.SEARCHID_3
		,MHSystem.MHResources.SEARCHID_4
	};
	
		
	MHSearchMetadataIntf iMHSearchMetadataIntf = null;
	MHSearchSwitchIntf iMHSearchSwitchIntf = null;
	/**
	 * Last switch selection that was accepted, restored when switchTo refuses a new one.
	 */
	int iSearchSwitchId;

	
	
	public MHSearchViewUIbinder(MHuiHandlers.MHUIintf aIntf) {
		this.iMHSearchMetadataIntf = (MHSearchMetadataIntf) aIntf;
	}
	
	public void setSearchSwitchIntf(MHSearchSwitchIntf aMHSearchSwitchIntf) {
		iMHSearchSwitchIntf = aMHSearchSwitchIntf;
	}
	
	/**
	 * allowsSwitchTo decides which switch buttons stay; switchTo returning false makes the
	 * selection revert.
	 */
	public interface MHSearchSwitchIntf {
		boolean allowsSwitchTo(int aSwitchId) ;
		boolean switchTo(int aSwitchId, MHViewActivity aView) ;
	}
	
	/**
	 * Reads iView, so it only works after bindTo.
	 */
	public void bindSearchSwitch() {
		
		SegmentedRadioGroup ss = (SegmentedRadioGroup)this.iView.findViewById(R.id.radioGrp_searchSwitch);
		if(ss != null) {
			if(iMHSearchSwitchIntf != null) {
				// Removes each switch button whose target is not allowed.
				for(int f : iSearchSwitchRadioBtns) {
					if(!iMHSearchSwitchIntf.allowsSwitchTo(f))
						ss.removeView(ss.findViewById(f));
				}
				// With no buttons left, the whole switch group is taken out of the search layout.
				if(ss.getChildCount() == 0) {
					ViewGroup vg = (ViewGroup) iView.findViewById(R.id.layout_search);
					vg.removeView(ss);
					return;
				}
				iSearchSwitchId = ss.getCheckedRadioButtonId();
				ss.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Stops a pending suggestion so it cannot fire after the switch.
						iTextHandler.cancelTimer();
						// The selection put back after a refusal is no new switch.
						if(checkedId == iSearchSwitchId)
							return;
						// A refusal re-checks the old button, which calls this listener again and
						// stops at the check above.
						if(!iMHSearchSwitchIntf.switchTo(checkedId, iView)) {
							group.check(iSearchSwitchId);
						} else {
							iSearchSwitchId = checkedId;
						}
					}
				});
			} else {
				// Without a switch interface the group is never usable, so it is removed.
				ViewGroup vg = (ViewGroup) iView.findViewById(R.id.layout_search);
				vg.removeView(ss);
			}
		}
	}
	
	/**
	 * Labels each scope button from the metadata; buttons removed in bindTo are not found and are
	 * skipped.
	 */
	void fixRadioText(MHViewActivity view) {
		
		for(int b : iRadioBtns) {
			String t = iMHSearchMetadataIntf.getDisplayTitleFor(b);
			RadioButton rb = (RadioButton)view.findViewById(b);
			if(rb != null) rb.setText(t);	
		}
	}
	BaseAdapter iSearchAdpt = null;
	/**
	 * The cast holds because bindTo only ever assigns a SimpleCursorAdapter.
	 */
	private SimpleCursorAdapter searchAdpt() {
		return (SimpleCursorAdapter) iSearchAdpt;
	}

	protected static int[] iTo = new int[] {R.id.title_col, R.id.description_col}; 
	@SuppressLint("NewApi")
	public void bindTo(MHViewActivity view) {
		iView = view;
		// An empty first title selects searchview0, and iRadioGroup then stays null, which later
		// code checks for.
		if(iMHSearchMetadataIntf.getDisplayTitleFor(iRadioBtns[0]).length() != 0) {
			iView.setContentView(R.layout.searchview);
			iRadioGroup = (SegmentedRadioGroup) view.findViewById(R.id.radioGrp_search);
			{
				// drop the trailing radio buttons that have no title
				int toRemove = iRadioBtns.length - 1;
				for(int i = 1; i < iRadioBtns.length; i++) {
					if(iMHSearchMetadataIntf.getDisplayTitleFor(iRadioBtns[i]).length() == 0) break;
					toRemove--;
				}
				if(toRemove > 0) {
					iRadioGroup.removeViews(iRadioBtns.length - toRemove, toRemove);
					iRadioGroup.changeButtonsImages();
				}
			}
		} else {
			iView.setContentView(R.layout.searchview0);
		}
		// The flags constructor exists from Honeycomb on; both start with a null cursor that
		// search supplies later. The columns from getFromColumns map in order onto iTo.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iSearchAdpt = new SimpleCursorAdapter(view, R.layout.search_result_row, null,
				iMHSearchMetadataIntf.getFromColumns(), iTo, 0);	
		} else {
			iSearchAdpt = new SimpleCursorAdapter(view, R.layout.search_result_row, null,
				iMHSearchMetadataIntf.getFromColumns(), iTo);	
		}
		iMHSearchHandler = new MHSearchHandler();  
		
		// The activity gets the handler; until its viewStarted runs, ibStartup makes onSearch do
		// nothing.
		view.bindSearchIntf(iMHSearchHandler);
		
		Button btn = (Button) view.findViewById(R.id.go_search);
		btn.setOnClickListener(new View.OnClickListener() {
			
			// Cancels the pending suggestion so the same text is not searched twice, then searches
			// with no cursor position.
			public void onClick(View v) {
				iTextHandler.cancelTimer();
				String sr = iEdt.getText().toString();
				iMHSearchHandler.onSearch(sr, -1);
			}
		});
		
		iEdt = (EditText)view.findViewById(R.id.edit_search);
		// iTextHandler is assigned here; the listeners above call it only on later user events.
		iEdt.addTextChangedListener(iTextHandler = new TextHandler());
		if(iRadioGroup != null)iRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			// Changing the scope reruns the search with the current text.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String sr = iEdt.getText().toString();
				iTextHandler.cancelTimer();
				iMHSearchHandler.onSearchSuggestion(sr);
			}
		});
		
		iList = (ListView)view.findViewById(R.id.list_search);
		iList.setOnItemClickListener(new SelectedItemClick());
		iList.setAdapter(iSearchAdpt);
		
	}
	
	
	private class SelectedItemClick implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			iTextHandler.cancelTimer();
			Cursor c = searchAdpt().getCursor();
			// A position the cursor cannot reach is ignored; otherwise the wrapped cursor, placed
			// on that row, goes to the metadata.
			if(c.moveToPosition(position)) {
				iMHSearchMetadataIntf.onItemSelected(new MHSqlDb.MHCursor(c));
			}
		}
	}

	public void saveState(Map<String, Object> aBndl) {
		aBndl.put(I_SR, iSr);
		aBndl.put(I_SEARCHTERMS, iSearchTerms);
		// ListView reports -1 when no row is selected.
		aBndl.put(I_CURSORPOS, iList.getSelectedItemPosition());
	}

	/**
	 * Checking the radio and setting the text fire the same listeners as user input, so once the
	 * handler has started they can also start a search or a delayed suggestion.
	 */
	public void loadState(Map<String, Object> aBndl) {
		if(aBndl != null) {
			Object o = aBndl.get(I_SR);
			if(o instanceof String) {
				iSr = (String)o;
			}
			o = aBndl.get(I_SEARCHTERMS);
			Integer i = null;
			if(o instanceof Integer) {
				i = (Integer)o;
			}
			// A missing or -1 scope falls back to the first scope id.
			iSearchTerms = (i == null || i == -1) ?
					MHSystem.MHResources.SEARCHID_1 : i.intValue();
			o = aBndl.get(I_CURSORPOS);
			if(o instanceof Integer) {
				i = (Integer)o;
			}
			if(iSearchTerms != -1) {
				if(iRadioGroup != null)iRadioGroup.check(iSearchTerms);
				iEdt.setText(iSr);
				iEdt.selectAll();
				iEdt.requestFocus();
			}
		}
	}

	@Override
	public void setTitle(Activity view, String aTitle) {
	}
	
	protected class MHSearchHandler implements MHuiHandlers.MHSearchIntf {
		boolean ibStartup = true;
		MHSqlDb openSearchDb(int aNewSearchId) throws Exception {
			return iMHSearchMetadataIntf.openSearchDb(aNewSearchId);
		}
		
		/**
		 * A failure to open the database or run the query is shown in a bubble and leaves the list
		 * unchanged; a null SQL string or database does nothing.
		 */
		public void search(String aQuery, int aCurPos) {
			MHSqlDb dbOpen = null;
			MHUtils.MHLog.i(getClass().getSimpleName(), String.format("Query: '%s' terms: %d", aQuery, iSearchTerms));
	    	try {
				dbOpen = openSearchDb(iSearchTerms);
			} catch (Exception e) {
				MHWidget.MHBubble.showText(e.getLocalizedMessage());
				return;
			}
			// The vector starts with the query and constructSqlQuery may change it; toArray reuses
			// arr when one element remains, and an empty vector passes null arguments.
			Vector<String> arg = new Vector<String>(1);
			arg.add(aQuery);
			String arr[] = new String[] {
				aQuery	
			};
			
			String sql = iMHSearchMetadataIntf.constructSqlQuery(iSearchTerms, arg);
			if(sql != null && dbOpen != null) try {
				Cursor c = dbOpen.rawQuery(sql,
						arg.size() > 0 ? arg.toArray(arr) : null);
				if(aCurPos > -1) {
					c.moveToPosition(aCurPos);
				}
				// changeCursor also closes the previous cursor.
				searchAdpt().changeCursor(c);
				iList.invalidateViews();
			} catch (Exception e ) {
				MHWidget.MHBubble.showText(e.getLocalizedMessage());
			}
			
		}
	    
	    /**
	     * Takes the scope from the radio group (0 without one) and stores it only after startup;
	     * the result is always false.
	     */
	    public boolean onSearch(String aQuery, int aCurpos) {
	    	int terms;
			if(iRadioGroup != null)terms = iRadioGroup.getCheckedRadioButtonId();
			else terms = 0;
	    	if(!ibStartup) {
		    	iSearchTerms = terms;
		    	search(aQuery, aCurpos);	    	
	    	}
	    	return false;
	    }
	    public boolean onSearchSuggestion(String aQuery) {
	    	return onSearch(aQuery, -1);
	    }

		/**
		 * Must run once the view is up; it labels the scope buttons and lets searches run.
		 */
		public void viewStarted() {
			fixRadioText(iView);
	    	ibStartup = false;
		}
	}	
	
	class TextHandler implements TextWatcher {
		CountDownTimer iKeyTimer = null;
		/**
		 * Synchronized with onFinish, which clears the same field.
		 */
		void cancelTimer() {
			synchronized (this) {
				if(iKeyTimer != null) {				
					iKeyTimer.cancel();
					iKeyTimer = null;
				}
			}
		}
		
		/**
		 * With 0 any text length, including empty, can start the timer.
		 */
		int iTextLengthTrigger = 0;
		
		
		public void afterTextChanged(Editable s) {
			
			iSr = s.toString();
			// start a search suggestion 2 seconds after typing, unless one is already pending
			if(!iMHSearchHandler.ibStartup && iKeyTimer == null && iTextLengthTrigger <= iSr.length()) {
				iKeyTimer = new CountDownTimer(2000, 2000) {
					
					public void onTick(long millisUntilFinished) {
					}
					
					public void onFinish() {
						iMHSearchHandler.onSearchSuggestion(iSr);
						synchronized (TextHandler.this) {
							iKeyTimer = null;
						}
					}
				};
				iKeyTimer.start();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	/**
	 * Supplies per-scope databases, SQL text with its arguments, result columns, scope titles
	 * (empty meaning none), and the action for a chosen row.
	 */
	public interface MHSearchMetadataIntf extends MHuiHandlers.MHUIintf {
		MHSqlDb openSearchDb(int aSearchId) throws Exception;
		String constructSqlQuery(int aSearchId, Vector<String> aArgs);
		String constructSqlSuggestion(int aSearchId, Vector<String> aArgs);
		String[] getFromColumns();
		void onItemSelected(MHSqlDb.MHCursor aCursor);
		String getDisplayTitleFor(int aSearchId);
	}
}
