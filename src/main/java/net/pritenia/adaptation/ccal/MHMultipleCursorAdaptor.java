package net.pritenia.adaptation.ccal;

import java.util.Vector;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Several cursor adapters shown one after the other, one for each table of a book. The first
 * row of each shows the table's title in the given text view; a change in any of them is passed
 * on to this adapter's observers.
 */
public class MHMultipleCursorAdaptor extends BaseAdapter {

	public static class Info {
		public SimpleCursorAdapter iAdaptor;
		public int iPosition;
	}

	private final Vector<SimpleCursorAdapter> iAdaptors = new Vector<SimpleCursorAdapter>();
	private final Vector<String> iTitles = new Vector<String>();
	private final Vector<Integer> iTitleViewIds = new Vector<Integer>();

	private final DataSetObserver iCascade = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdaptor(SimpleCursorAdapter aAdaptor, String aTitle, int aTitleViewId) {
		iAdaptors.add(aAdaptor);
		iTitles.add(aTitle);
		iTitleViewIds.add(aTitleViewId);
		aAdaptor.registerDataSetObserver(iCascade);
		notifyDataSetChanged();
	}

	/** null for an index not added yet. */
	public SimpleCursorAdapter getAdapterAtIndex(int aIndex) {
		return aIndex >= 0 && aIndex < iAdaptors.size() ? iAdaptors.get(aIndex) : null;
	}

	/** The adapter and its own position for a position of this one; null past the end. */
	public Info getAdapterInfoForPosition(int aPosition) {
		for (SimpleCursorAdapter a : iAdaptors) {
			if (aPosition < a.getCount()) {
				Info info = new Info();
				info.iAdaptor = a;
				info.iPosition = aPosition;
				return info;
			}
			aPosition -= a.getCount();
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (SimpleCursorAdapter a : iAdaptors)
			count += a.getCount();
		return count;
	}

	@Override
	public Object getItem(int aPosition) {
		Info info = getAdapterInfoForPosition(aPosition);
		return info == null ? null : info.iAdaptor.getItem(info.iPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		Info info = getAdapterInfoForPosition(aPosition);
		return info == null ? -1 : info.iAdaptor.getItemId(info.iPosition);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		Info info = getAdapterInfoForPosition(aPosition);
		int index = iAdaptors.indexOf(info.iAdaptor);
		View v = info.iAdaptor.getView(info.iPosition, aConvertView, aParent);
		TextView title = (TextView) v.findViewById(iTitleViewIds.get(index));
		if (title != null) {
			title.setText(iTitles.get(index));
			title.setVisibility(info.iPosition == 0 ? View.VISIBLE : View.GONE);
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
