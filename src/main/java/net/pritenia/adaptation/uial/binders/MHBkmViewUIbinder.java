/*
 * Binds an expandable bookmark list activity to a two-level adapter, wires its search and clear
 * toolbar buttons, and offers a one-item context menu for deleting a group. bindTo must run before
 * enableToolbar, maybeClearTheList or onContextMenuItem, because those use the activity it stores.
 * The clear and delete actions each open a yes/no dialog, and only the yes button calls the
 * MHEditIntf given to the constructor. onContextItemSelected takes the group position out of the
 * expandable list menu info and passes it to onContextMenuItem.
 */
package net.pritenia.adaptation.uial.binders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.uial.MHExpandableList;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHBkmViewUIbinder extends MHuiHandlers.MHUIBinder implements MHuiHandlers.MHContextMenuIntf {
    private ExpandableListAdapter iAdapter = null;
    /**
     * Map keys the adapter reads: TITLE from each group map and DESCRIPTION from each child map.
     */
    public static final String TITLE = "T";
    public static final String NOTE = "N";
    public static final String DESCRIPTION = "D";
    private MHExpandableList iActivity = null;
    MHEditIntf iMHEditIntf = null;
    /**
     * Group chosen for deletion. The dialog listener reads this field when the button is clicked,
     * not when the dialog is built, so a later onContextMenuItem call before the click changes
     * which group is deleted.
     */
    int iGroupPos = -1;
    
    public MHBkmViewUIbinder(MHuiHandlers.MHUIintf aMHEditIntf) {
        // The cast throws ClassCastException if the argument does not also implement MHEditIntf.
        iMHEditIntf = (MHEditIntf) aMHEditIntf;
    }

	/**
	 * Any button missing from the layout is skipped, so a layout may leave out either one.
	 */
	public void enableToolbar(boolean bEnClear, boolean bEnSearch) {
        ImageButton btn;
        btn = (ImageButton) iActivity.findViewById(R.id.clearOpt);
        if (btn != null)
        	btn.setEnabled(bEnClear);
        btn = (ImageButton) iActivity.findViewById(R.id.searchOpt);
        if (btn != null)
        	btn.setEnabled(bEnSearch);
		}

	public void bindTo(MHExpandableList aActivity) {
        // Kept in iActivity for the toolbar, dialog and click handlers that run after binding.
        final MHExpandableList view = iActivity = aActivity;
        
        ImageButton btn = (ImageButton) view.findViewById(R.id.searchOpt);
        if (btn != null) {
        	// Keeps the horizontal padding and sets top and bottom padding to 10 pixels.
        	btn.setPadding(btn.getPaddingLeft(), 10, btn.getPaddingRight(), 10);
        	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					iActivity.onSearchRequested();
				}
			});
        }
        
        btn = (ImageButton) view.findViewById(R.id.clearOpt);
        if (btn != null) {
        	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					maybeClearTheList();
				}
			});
        }

        // Each group map's TITLE value goes into text1 of the group row layout, and each child
        // map's DESCRIPTION value goes into text1 of the child row layout. Both lists are the
        // activity's own, so it must fill them before binding.
        iAdapter = new SimpleExpandableListAdapter(
                view,
                view.iGroupData,
                R.layout.expandable_list_item1,
                new String[] { TITLE },
                new int[] { android.R.id.text1 },
                view.iChildData,
                R.layout.expandable_list_item2,
                new String[] {DESCRIPTION },
                new int[] { android.R.id.text1 }
                );
        view.setListAdapter(iAdapter);
	}
	
	@Override
	public void setTitle(Activity aView, String aTitle) {
        // Uses the layout's custom title view when it has one, and falls back to the window title
        // otherwise.
        TextView txt = (TextView) aView.findViewById(R.id.titleText);
        if (txt != null) 
        	txt.setText(aTitle);
        else
        	aView.setTitle(aTitle);
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The only entry has item id 0, which onContextItemSelected forwards but onContextMenuItem
    	// does not check.
    	menu.add(0, 0, R.drawable.trashbin_ic, R.string.bookmarksDeleteOpt);		
	}
	
	public void maybeClearTheList() {
		// Does nothing when no edit interface was supplied.
		if (iMHEditIntf != null) {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	iMHEditIntf.onClearTheList();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };
	
	   	// The question goes in a centered TextView set as the dialog's view rather than as its
	   	// message.
	   	TextView myMsg = new TextView (iActivity);
	   	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);  
	   	myMsg.setText(R.string.clearOpt_question);
	    AlertDialog.Builder builder = new AlertDialog.Builder(iActivity);
	    builder.setIcon(R.drawable.heart_clr_small_ic).setTitle(R.string.BookmarkView).setView(myMsg)
		       .setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
		       .setNegativeButton(R.string.alert_dialog_no, dialogClickListener).show();
		
		}
	}

	@Override
	public void onContextMenuItem(int aGroupPos, int aMenuItem) {
		
    	iGroupPos = aGroupPos;
    	if (iMHEditIntf != null){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	iMHEditIntf.onDeleteGroup(iGroupPos);
                    break;
            
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };
    
       	TextView myMsg = new TextView (iActivity);
       	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);  
       	myMsg.setText(R.string.bookmarkDeleteQuestion);
        AlertDialog.Builder builder = new AlertDialog.Builder(iActivity);
        builder.setIcon(R.drawable.heart_clr_small_ic)
        		.setTitle(R.string.BookmarkView)
        		.setView(myMsg).setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
            .setNegativeButton(R.string.alert_dialog_no, dialogClickListener).show();
        
    	}
	}

	@Override
	public void onContextMenuClosed(Menu aContextMenu) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) aMenuItem.getMenuInfo();
         // Only the group part of the packed position is used, so a long-press on a child row
         // targets its parent group.
         int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
         onContextMenuItem(groupPos, aMenuItem.getItemId());
 		return true;
	}
	
	public interface MHEditIntf {
		abstract void onDeleteGroup(int aGroupPos);
		abstract void onClearTheList();
	}
}
