/*
 * Declares the callback contracts that UI screens implement: application mode, search, options and
 * context menus, web view toolbar buttons, a quick action menu anchored to a rectangle, and
 * setting an activity title. Only declarations are here.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.graphics.RectF;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class MHuiHandlers {

	public static interface MHUIintf {
		/**
		 * A value that results of applicationMode can be compared against.
		 */
		public static final int MODE_SINGLE_BOOK = 1;
		
		public int applicationMode();
	}

	
	public static interface MHSearchIntf {
		
		// Handling of search requests typed into a search view.
		public boolean onSearch( String text, int searchtype );
		public boolean onSearchSuggestion( String text );
		public void viewStarted();
		
	}
	
	
	
	public static interface MHOptionMenuIntf {

		public boolean onOptionsItemSelected(MenuItem item);

		public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater);

		public boolean onPrepareOptionsMenu(Menu menu);
		
		public void onOptionsMenuClosed(Menu menu);
		
	}


	public static interface MHContextMenuIntf {
		
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

		public boolean onContextItemSelected(MenuItem item);
		
		public void onContextMenuClosed(Menu menu);
		
		public void onContextMenuItem( int aId, int aGroupId );
	}
	

	public static interface MHWebViewUIIntf extends MHUIintf {
		
		public void onHomeButton();	
		public void onSettingsButton();	
		
		public void onGoForwardButton(int steps);	
		public void onGoBackButton(int steps);	
		
		public void onToolbarToolsButton();	
		public void onToolbarAddBookmarkButton();	
		public void onToolbarBookmarksButton();	
		public void onToolbarEditNoteButton();	
		public void onToolbarSearchButton();	
		public void onToolbarHistoryButton();	
		public void onToolbarBooksButton();	
		public void onInfoButton();	
		
	} 

	
	/**
	 * MHWebViewTouch passes an anchor widened by the handle height above and below. When dismiss
	 * returns true, MHWebViewTouch treats the tap as consumed and keeps the selection.
	 */
	public static interface MHQuickActionMenuIntf  {
		void createQuickActionMenu( RectF aRectOfInterest );
		boolean dismissQuickActionMenu();
	}

	
	/**
	 * The one abstract method sets the given activity's title.
	 */
	public static abstract class MHUIBinder {
		public abstract void setTitle( Activity context, String aTitle );
	}

}
