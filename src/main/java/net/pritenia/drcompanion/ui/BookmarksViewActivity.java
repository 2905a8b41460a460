/*
 * Shows the bookmarks kept in the WebViewMetadata from the transient store as an expandable list
 * with a text filter. fillMirrors builds three parallel full lists in the same order as the
 * bookmark vector: group maps, child rows and lower-case search text. filterBy rebuilds the
 * visible rows from these lists. Clicks and deletions map a visible row back to its full-list
 * index, and a click returns that index to the caller.
 */
package net.pritenia.drcompanion.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import android.app.Activity;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.uial.MHExpandableList;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHBkmViewUIbinder;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

public class BookmarksViewActivity extends MHExpandableList implements MHuiHandlers.MHUIintf, MHBkmViewUIbinder.MHEditIntf  {

	public final static int ID=4;
	/**
	 * This is the metadata's own vector, so removing or clearing entries here changes the stored
	 * bookmarks.
	 */
	Vector<Object> iBkmks=null;
	Vector<String> iMirror=new Vector<String>();
	List<HashMap<String, String>> iMirrorGroupData = new ArrayList<HashMap<String, String>>();
	List<List<Map<String, String>>> iMirrorChildData = new ArrayList<List<Map<String, String>>>();
	@Override
	public int applicationMode() {
		return  LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0; 
	}
	@Override
	protected void create() throws Exception {
		setLayout(ID);
		bindUI(ID, this);
		bindContextMenuIntf((MHBkmViewUIbinder) iMHUIBinder);
		fillMirrors();
		filterBy(null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void fillMirrors() throws Exception {
		// Requires the metadata to be in the transient store already. The note is assigned before
		// iNote is read for the child rows and the search text, so both include it.
		WebViewMetadata metadata = (WebViewMetadata) MHUtils.MHTransientStore.get(WebViewMetadata.class);
	    iBkmks = metadata.iBookmarks;
		for (MHMetadata.Bookmark curr : (Vector<MHMetadata.Bookmark>) (Vector) iBkmks) {
			HashMap<String, String> groupData = new HashMap<String, String>();
			iMirrorGroupData.add(groupData);
			groupData.put("T", curr.iTitle);
			metadata.assignNoteToBookmark(curr);
			List<Map<String, String>> childData = createChildrenList(new String[]{curr.iDescription,curr.iNote});
			iMirrorChildData.add(childData);
			// lower-case text the filter is matched against
			String searchWords = String.format("%s\n%s\n%s", curr.iTitle,curr.iDescription, curr.iNote);
			iMirror.add(searchWords.toLowerCase(Locale.getDefault()));
		}
	}
	
	void addGroupFrom(int idx) {
		// The same map objects are shared with the filtered view, so finding the same object in the
		// mirror recovers a row's full-list index; equal titles give equal maps.
		iGroupData.add(iMirrorGroupData.get(idx));
		iChildData.add(iMirrorChildData.get(idx));
	}
	@Override
	protected boolean filterBy(String aFilter) {
		iGroupData.clear();
		iChildData.clear();
		if (aFilter==null) {
			for (int i = 0; i < iMirror.size(); i++) {
				addGroupFrom(i);
			}
			return true;
		}
		// Matching is a plain substring test on the joined lower-case text, so "CHAP" matches an
		// entry holding "cardiology\nchapter 3". An empty filter matches every row, because
		// indexOf of an empty string returns 0.
		String filterLowerCase = aFilter.toLowerCase(Locale.getDefault());
		for (int i = 0; i < iMirror.size(); i++) {
			if (iMirror.elementAt(i).indexOf(filterLowerCase, 0)>-1) {
				addGroupFrom(i);
			}
		}
		return true;
	}

	@Override
	protected boolean isEmpty() {
		// Checks the full list, so a filter that hides every row does not make this true.
		return iMirrorGroupData.size()==0;
	}
	@Override
	protected void onCancel() {
		MHLauncher.finish(this, Activity.RESULT_CANCELED);
	}
	@Override
	protected void onChildResult(int aRequestCode, int aResultCode) {
		// An OK result from the notes search closes this screen too.
		if (aResultCode==Activity.RESULT_OK && aRequestCode==AnnotationsSearchActivity.ID) {
			MHLauncher.finishWithResult(this, aResultCode);
		}
		else {
			// Any other result, including a non-OK result from the notes search, empties the
			// transient store.
			MHUtils.MHTransientStore.clear();
		}
	}
	@Override
	public void onClearTheList() {
		// Clears the bookmark vector shared with the metadata as well as the visible and mirror
		// lists.
		iGroupData.clear(); iMirrorGroupData.clear();
		iBkmks.clear(); iMirror.clear();
		refresh(); 
	}
	@Override
	protected void onClick(int groupPosition, int childPosition, long id) {
		HashMap<String, String> currGroup = iGroupData.get(groupPosition);
		// Once a filter is active, the visible position no longer equals the full-list position,
		// so the row's map is looked up in the unfiltered mirror.
		int groupCorrectIndex = indexOfSame(iMirrorGroupData, currGroup);
		MHUtils.MHLog.i(getClass().getSimpleName(),String.format("onClick group: %d", groupCorrectIndex));
		MHLauncher.finishWithData(this, Activity.RESULT_OK, groupCorrectIndex);
	}
	@Override
	public void onDeleteGroup(int currentGroup) {
		if (currentGroup>-1 && currentGroup<iGroupData.size()) {
			HashMap<String, String> currGroup = iGroupData.get(currentGroup);
			int groupCorrectIndex = indexOfSame(iMirrorGroupData, currGroup);
			// The bookmark vector and the three mirrors drop the same index, so they stay aligned.
			// If the row is not found, only the visible row is removed.
			if (groupCorrectIndex>-1) {
				iBkmks.remove(groupCorrectIndex);
				iMirrorGroupData.remove(groupCorrectIndex);
				iMirrorChildData.remove(groupCorrectIndex);
				iMirror.remove(groupCorrectIndex);
			}
			iGroupData.remove(currentGroup);
			iChildData.remove(currentGroup);
			refresh(); 
		}
	}
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}

}
