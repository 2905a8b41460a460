/*
 * Keeps a section spinner and a sectioned list in step in both directions. Scrolling the list
 * moves the spinner to the section of the first visible row, and choosing a spinner item jumps the
 * list to that section. iCurrentSection holds the last section either side set, so each side can
 * ignore changes the other side caused. setListView has to come before setHeader, which reads the
 * list's adapter, and scrolling needs the spinner from setHeader; listeners are wired only when
 * the adapter is an MHSectionedAdapter.
 */
package net.pritenia.adaptation.uial;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import net.pritenia.adaptation.ccal.MHSectionedAdapter;

public class MHSectionedListLayout extends LinearLayout implements AbsListView.OnScrollListener {

	
	public MHSectionedListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MHSectionedListLayout(Context context) {
		super(context);
	}

	private ListView iList = null;
	private Spinner iSectionHeaders = null;
	/**
	 * -1 matches no spinner position, so the first selection or section change always acts.
	 */
	private int iCurrentSection = -1;
	
	public void setHeader(Spinner aSectionHeaders) {
		iSectionHeaders = aSectionHeaders;
		Adapter lSA = iList.getAdapter();
		if(lSA instanceof MHSectionedAdapter)
			iSectionHeaders.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
						if(iCurrentSection!=position) { // skip when the change came from scrolling
							MHSectionedAdapter lSA = (MHSectionedAdapter)iList.getAdapter();
							int lP = lSA.getPositionForSection(position);
							// Sections after the first land one row past their start position: a
							// section starting at 12 selects row 13, while position 0 stays 0.
							iList.setSelection(	lP+(lP>0?1:0)	);
							iCurrentSection = position;
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				}
			);
	}
	public void setListView(ListView aList) {
		iList = aList;
		Adapter lAdp = iList.getAdapter();
		if(lAdp instanceof MHSectionedAdapter) {
			iList.setOnScrollListener(this);
			lAdp.registerDataSetObserver(new SectionedSetObserver());
		}
	}

	
	void setCurrentHeader(int aHeader){
		iCurrentSection = aHeader;
		// Setting iCurrentSection before the selection makes the spinner's own onItemSelected
		// callback match it and do nothing.
		iSectionHeaders.setSelection(iCurrentSection, true);
	}

	void maybeSwapHeaderContent(int firstVisibleItem) {
		MHSectionedAdapter sa = (MHSectionedAdapter)iList.getAdapter();
		MHSectionedAdapter.SectionInfo lSi = sa.getSectionInfoForPosition(firstVisibleItem);
		// The spinner changes only when the first visible row's section differs from the current
		// one and lSi.ibHeaderAtPosition is false.
		if( lSi.iSection!=iCurrentSection && ! lSi.ibHeaderAtPosition )
			setCurrentHeader(lSi.iSection);
	}

	
	@Override
	public void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// An empty visible range has no first item to look up.
		if(visibleItemCount>0)
			maybeSwapHeaderContent(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	private class SectionedSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {}
		@Override
		public void onInvalidated() {}
	}

}
