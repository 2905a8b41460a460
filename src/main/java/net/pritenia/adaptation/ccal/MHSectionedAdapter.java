/*
 * Combines several child adapters into one list adapter, each child optionally preceded by a fixed
 * header view, and exposes the children as indexable sections. Every position query walks
 * iSections in order, subtracting each section's row count (child rows plus one for a header)
 * until the position falls inside a section, then passes the adjusted position to that child. View
 * types are renumbered so the header is type 0 and each child's types follow in a block after the
 * previous child's. Child data changes are relayed through a registered observer, and
 * SLHeaderAdapter builds a spinner of section headers that must match the section count.
 */
package net.pritenia.adaptation.ccal;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.pritenia.adaptation.R;

public class MHSectionedAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * Header rows report this type and are disabled by isEnabled; child types start at this value
	 * plus one.
	 */
	private static int TYPE_SECTION_HEADER = 0; ///< Item type code for header items (such as a letter indexer.)

	
	/**
	 * One child adapter with its caption and optional header view; the header, when present,
	 * occupies the section's first row.
	 */
	class Section
	{
		String		caption;
		Adapter		adapter;
		View iHeaderView = null;

		Section(View aHeaderView, String caption, Adapter sectionAdapter)
		{
			this.caption = caption;
			adapter = sectionAdapter;
			iHeaderView = aHeaderView;
		}

		//real method created for spinner newly added section
		Section(View aHeaderView, String caption, Adapter sectionAdapter, int textId, Drawable dr)
		{
			this(aHeaderView, caption, sectionAdapter);
			// Fills the header's caption text and its R.id.icon image; with no header view the
			// caption is only kept for getSections.
			if(aHeaderView != null){
				TextView tvCaption = (TextView)aHeaderView.findViewById(textId);
				tvCaption.setText(caption);
				ImageView iv = (ImageView)aHeaderView.findViewById(R.id.icon);
				iv.setImageDrawable(dr);
			}
		}

		/**
		 * Rows taken by this section: a header plus a 3-item child gives 4.
		 */
		int getCount()
		{
			int count = adapter.getCount();
			count +=  (iHeaderView != null)?1:0;
			return count;
		}

		/**
		 * Maps a row inside the section to the child's position; with a header, row 0 becomes -1,
		 * so callers test for the header first.
		 */
		int adjustPosition(int position){
			position -= (iHeaderView != null)?1:0;
			return position;
		}
	}

	/**
	 * Sections in display order; every position lookup walks this list from the start.
	 */
	private List<Section>	iSections	= new ArrayList<MHSectionedAdapter.Section>();

	public void addSection(View aHeaderView, String caption, Adapter adapter)
	{
		iSections.add(new Section(aHeaderView, caption, adapter));
		// Relays the child's change and invalidation notices so the list refreshes when any
		// section's data changes.
		adapter.registerDataSetObserver(new CascadeDataSetObserver());
	}

	//real method created for spinner newly added section
	public void addSection(View aHeaderView, String caption, Adapter adapter, int textId, Drawable dr)
	{
		iSections.add(new Section(aHeaderView, caption, adapter, textId, dr));
		adapter.registerDataSetObserver(new CascadeDataSetObserver());
	}
	
	public final Adapter getSectionAdapter(int aSectionIdx){
		Adapter a = null;
		// An index past the end yields null instead of an exception.
		if(aSectionIdx < iSections.size()){
			a = iSections.get(aSectionIdx).adapter;
		}
		return a;
	}
	
	@Override
	public int getCount()
	{
		int total = 0;
		for (Section section : iSections)
			total += section.getCount();
		return total;
	}

	@Override
	public Object getItem(int position)
	{
		// With section A (header, 3 items) then B (no header, 2 items), position 5 skips A's 4
		// rows to become 1 and returns B's item 1, while position 0 returns A's Section object
		// itself; positions past the end give null.
		for (Section section : iSections)
		{
			if(section.iHeaderView != null){
				if(position == 0) return section;
			}
			int sectionCount = section.getCount();
			if (position < sectionCount)
				return section.adapter.getItem(section.adjustPosition(position));
			position -= sectionCount;
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Each child keeps its own block of types, so children with 1 and 2 types give 4.
		int total = 1; // Add on for header type
		for (Section section : iSections)
			total += section.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position)
	{
		int typeOffset = TYPE_SECTION_HEADER + 1; // Start counting from header type
		for (Section section : iSections){
			if(section.iHeaderView != null){
				if(position == 0) return TYPE_SECTION_HEADER;
			}
			int sectionCount = section.getCount();
			if (position < sectionCount)
				return typeOffset + section.adapter.getItemViewType(section.adjustPosition(position));
			position -= sectionCount;
			// Moves the offset past this child's block so the next child's types cannot collide
			// with it; in the example above A's rows map to 1 and B's to 2 or 3, and positions
			// past the end give -1.
			typeOffset += section.adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Header rows are disabled, so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (Section section : iSections)
		{
			if(section.iHeaderView != null){
				// The same header view is returned every time; convertView is not used for it.
				if(position == 0) return section.iHeaderView;
			}
			int sectionCount = section.getCount();
			if (position < sectionCount)
				return section.adapter.getView(section.adjustPosition(position), convertView, parent);
			position -= sectionCount;
		}
		return null;
	}

	/**
	 * Location of a list position: section index, position within the child adapter, and whether
	 * the row is the header.
	 */
	public static class SectionInfo {
		public int iSection;
		public int iPosition;
		public boolean ibHeaderAtPosition;
		public SectionInfo(int aSect, int aPos, boolean bShown) {
			iSection = aSect;
			iPosition = aPos;
			ibHeaderAtPosition = bShown;
		}
	}

	public final SectionInfo getSectionInfoForPosition(int position){

		SectionInfo rSInfo = null;
		int sect = 0;
		for (Section section : iSections)
		{
			int sectionCount = section.getCount();
			if(position < sectionCount){
				// For a header row iPosition is -1 and ibHeaderAtPosition is true; positions past
				// the end leave the result null.
				rSInfo = new SectionInfo(sect, position - ((section.iHeaderView != null)?1:0),
						position == 0 && section.iHeaderView != null);
				break;
			}
			sect++;
			position -= sectionCount;
		}
		return rSInfo;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Sums the counts of preceding sections, so section 1 after a 4-row section starts at 4;
		// unknown section indices give 0.
		int position = 0;
		for (Section sec : iSections)
		{
			if (section == 0)
				return position;
			--section;
			position += sec.getCount();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int sect = 0;
		for (Section section : iSections)
		{
			int sectionCount = section.getCount();
			if (position < sectionCount)
				return sect;
			sect++;
			position -= sectionCount;
		}
		// Positions past the end map to section 0.
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		ArrayList<Object> al = new ArrayList<Object>();
		for (Section section : iSections)
		{
			al.add(section.caption);
		}
		// With no sections null is returned instead of an empty array.
		return al.size() > 0 ? al.toArray() : null;
	}

	/**
	 * Registered once per added child; relays that child's notifications as this adapter's own.
	 */
	private class CascadeDataSetObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			MHSectionedAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			MHSectionedAdapter.this.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Header item for the spinner view of headers.
	 * Used to provide extra information like image or different views.
	 */
	public static class SLHeader{
		View iView = null;
		View iDropDownView = null;
		Drawable iDrawable = null;
		String iCaption;
		
		public SLHeader(String aCaption, Drawable aD) {
			iCaption = aCaption;
			iDrawable = aD;
		}
		
		@Override
		public String toString() {
			return iCaption;
		}
		
	}
	
	/**
	 * Spinner adapter over one SLHeader per section; as an inner class it checks its list against
	 * iSections at construction, so sections must be added first. Dropdown rows come from
	 * ArrayAdapter's own handling with the spinner dropdown layout and each header's caption.
	 */
	public class SLHeaderAdapter extends ArrayAdapter<SLHeader> {
		int iViewId = 0;
		int iTextViewResourceId;
		int iImageId = 0; ///< Id of image on the view.
		public SLHeaderAdapter(Context context, int aViewId, int textViewResourceId, int aImageId,
				List<SLHeader> objects) {
			super(context, android.R.layout.simple_spinner_dropdown_item,
					objects);
			iTextViewResourceId = textViewResourceId;
			iViewId = aViewId;
			iImageId = aImageId;
			Assert.assertTrue(objects.size() == iSections.size());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SLHeader slh = getItem(position);
	        // Each header inflates its view once and keeps it in iView; later calls return that
	        // view whatever convertView holds.
	        if(slh.iView == null){
	        	LayoutInflater li = (LayoutInflater)getContext().getSystemService
	        			(Context.LAYOUT_INFLATER_SERVICE);
	        	slh.iView = li.inflate(iViewId, parent, false);
	            ((TextView)slh.iView.findViewById(iTextViewResourceId)).setText(slh.toString());
	            if(slh.iDrawable != null){
	            	ImageView iv = (ImageView)slh.iView.findViewById(iImageId);
	            	iv.setImageDrawable(slh.iDrawable);
	            }
	        }
			return slh.iView;
		}
	}

}
