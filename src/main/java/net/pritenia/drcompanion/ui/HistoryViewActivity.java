/*
 * Shows the histories kept in WebViewMetadata as an expandable list that can be filtered by text.
 * fillMirrors copies each history once into three parallel lists: a group map holding the title,
 * child rows for description and note, and a lowercase string used for matching. filterBy rebuilds
 * the visible group and child lists from those lists by index. A click maps the visible group back
 * to its position in the full list and returns that position. Clearing empties the lists and the
 * stored histories.
 */
package net.pritenia.drcompanion.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.uial.MHExpandableList;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHBkmViewUIbinder;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

public class HistoryViewActivity extends MHExpandableList implements MHuiHandlers.MHUIintf, MHBkmViewUIbinder.MHEditIntf  {
	public final static int ID = 3;
	
	/**
	 * Taken from the transient store in fillMirrors, so create must run before onClearTheList can
	 * use it.
	 */
	WebViewMetadata iWebViewMetadata = null;
	
	/**
	 * Index i in iMirror, iMirrorGroupData and iMirrorChildData always refers to the same history.
	 */
	Vector<String> iMirror = new Vector<String>();
	List<HashMap<String, String>>  iMirrorGroupData = new ArrayList<HashMap<String, String>>();
	List<List<Map<String, String>>>iMirrorChildData = new ArrayList<List<Map<String, String>>>();
	
	

	
	/**
	 * Adds the mirror objects themselves, not copies, so onClick can find a visible group again
	 * among the mirrors.
	 */
	void addGroupFrom(int i) {
		iGroupData.add(iMirrorGroupData.get(i));
		iChildData.add(iMirrorChildData.get(i));
		
	}
	@Override
	public int applicationMode() {
		return (LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0);
	}
	
	@Override
	protected void create() throws Exception {
		setLayout(ID);
		bindUI(ID, this);
		fillMirrors();
		// A null filter shows every history.
		filterBy(null);		
	}

	void fillMirrors() throws Exception {
		iWebViewMetadata = (WebViewMetadata)MHUtils.MHTransientStore.get(WebViewMetadata.class);

		for(MHMetadata.History history: (Vector<MHMetadata.History>)(Vector)iWebViewMetadata.iHistories) {
			HashMap<String,String> groupData = new HashMap<String, String>();
			iMirrorGroupData.add(groupData);
			groupData.put("T", history.iTitle);
			
			List<Map<String,String>> childData = createChildrenList(new String[] {history.iDescription, history.iNote});
	 		iMirrorChildData.add(childData);
			
			// String.format writes a null title, description or note as the text "null", which a
			// filter can then match.
			String filterable = String.format ("%s\n%s\n%s", history.iTitle, history.iDescription, history.iNote);
			iMirror.add( filterable.toLowerCase());
		}
	}

	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}
	
	
	@Override
	public void onDeleteGroup(int groupPosition) {
		
	}
	
	@Override
	public void onClearTheList() {
		iGroupData.clear();
		iMirrorGroupData.clear();
		
		iWebViewMetadata.clearHistories();

		iMirror.clear();
		
		refresh();
	}

	@Override
	protected boolean isEmpty() {
		// Emptiness follows the full list, not the filtered view, so a filter with no matches does
		// not count as empty.
		return iMirrorGroupData.size() == 0;
	}

	@Override
	protected boolean filterBy(String filter) {
		iGroupData.clear();
		iChildData.clear();
		if (filter == null) {
			for (int i = 0; i < iMirror.size(); ++i) {
				addGroupFrom(i);
			}
		} else {
			filter = filter.toLowerCase();
			for (int i = 0; i < iMirror.size(); ++i) {
				// Case-insensitive substring match. For example, the filter "Intro" becomes
				// "intro" and matches a history whose description contains "Introduction".
				if (iMirror.elementAt(i).indexOf(filter, 0) > -1) {
					addGroupFrom(i);
				}
			}
		}
		return true;
	}

	
	@Override
	protected void onCancel() {
		MHLauncher.finish(this, Activity.RESULT_CANCELED);
	}

	@Override
	protected void onClick(int groupPosition, int childPosition, long id) {
		Object g = iGroupData.get(groupPosition);
		// This maps the filtered position back to the full history index, by the same map object:
		// entries with equal titles have equal maps.
		groupPosition = indexOfSame(iMirrorGroupData, g);

		MHUtils.MHLog.i(this.getClass().getSimpleName(), String.format("onClick group: %d", groupPosition));
		
		// The chosen history's index in the full list is returned, boxed as an Integer.
		MHLauncher.finishWithData(this, Activity.RESULT_OK, new Integer(groupPosition));
	}

}
