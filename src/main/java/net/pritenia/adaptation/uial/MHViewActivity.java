/*
 * Base activity for the app's single views, built around hooks and swappable handlers. onCreate
 * runs the subclass create() hook and loadState(null), and only when both succeed marks the
 * activity so the next onResume loads persisted state through MHPersistence and notifies the
 * search handler. onPause saves that state again and dismisses any open popover. setLayout and
 * bindUI map an integer view id to a content layout and to a UI binder. Context menu, options menu
 * and search callbacks go to interfaces bound by the subclass, falling back to the Activity
 * defaults when none is bound.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHPersistence;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.uial.binders.MHBooksListUIbinder;
import net.pritenia.adaptation.uial.binders.MHCrossSearchViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHSettingsViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHWebViewUIbinder;

public abstract class MHViewActivity 	extends Activity
	implements MHPersistence.MHPersistenceIntf,
		PopupWindow.OnDismissListener{
	
	/**
	 * The one popover currently open; onPause dismisses and clears it, so a subclass opening a
	 * popover should register it through setPopoverController.
	 */
	private PopupWindow 	iPopoverController = null;   //various popovers in a view

	public final void setPopoverController(PopupWindow aPopoverController) {
		iPopoverController = aPopoverController;
	}

	public final PopupWindow getPopoverController() {
		return iPopoverController;
	}

    /**
     * Set only after create and loadState succeed and cleared by the first onResume, so
     * MHPersistence.load runs once per creation rather than on every resume.
     */
    boolean iCreated = false;

	protected abstract void	create() throws Exception;

    /**
     * Set by bindUI; setTitle dereferences it, so bindUI must run before any title is set.
     */
    protected MHuiHandlers.MHUIBinder iMHUIBinder = null;

    MHuiHandlers.MHContextMenuIntf iMHContextMenuIntf = null;
    MHuiHandlers.MHOptionMenuIntf iMHOptionMenuIntf = null;

    protected MHuiHandlers.MHSearchIntf iMHSearchIntf = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        iPopoverController = null;

        try {

        	create();

        	loadState(null);

        	iCreated = true;

        } catch (Exception e) {
				// Any failure in create or loadState ends the activity through MHLauncher, and
				// iCreated stays false so no persisted state is loaded.
				MHLauncher.finish(this, 0);
        }
	}

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
    }
    
    protected void resume() {
    	//Can overwrite
    	//Related to the entire activity
    }
    
    /**
     * Calls Activity.onResume directly, skipping the persistence load, search notification and
     * resume() hook that this class's onResume adds.
     */
    protected void _onResume() {
    	super.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (iCreated) {
            MHPersistence.load(this);
            if (iMHSearchIntf != null) //to refresh the thread after the first resume
            	iMHSearchIntf.viewStarted();
            iCreated = false;
		}

        // The resume hook runs on every resume, after the one-time load when that applies.
        resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

  	@Override
	protected void onDestroy() { 
        destroy();
        super.onDestroy();
	}

	public 	void destroy() {
   	}

  	@Override
	protected void onStop() { 
		super.onStop();
    }

    @Override
    protected void onPause() {
        // Saved on every pause, pairing with the load done only on the first resume after
        // creation, and before super.onPause.
        MHPersistence.save(this);

    	// Cleared as well as dismissed, so the next pause does not dismiss an already closed
    	// window again.
    	if (iPopoverController != null) {
    		iPopoverController.dismiss();
    		iPopoverController = null;
    	}

        super.onPause();
    }

    /**
     * Clears transient data on back; a subclass returning false keeps the view open because
     * onBackPressed then skips the framework's back handling.
     */
    protected boolean onCloseView() {
        MHUtils.MHTransientStore.clear();
        return true;
    }
    
    @Override 
    public void onBackPressed() {

        if (onCloseView()) {
            super.onBackPressed();
        }
    }
    
    protected void setLayout(int	aId) {

    	// Each case requests its window features before setContentView, as Android requires; an id
    	// with no case leaves the window untouched. Ids 2, 61 and 62 get a layout here but no
    	// binder in bindUI, and id 6 gets a binder there but no layout here.
    	switch (aId) {
    	
	        case 9:
	        case 10:
	        {
	            requestWindowFeature(Window.FEATURE_NO_TITLE);

	    		setContentView(R.layout.booksview);

	        } break;

	        case 2:
	        {

	            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	    		setContentView(R.layout.loginview);

	    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	                    					R.layout.titlebar);
	            
	            TextView title = (TextView) findViewById(R.id.titleText);
	            title.setText(R.string.login_title);
	       } break;


            case 7:
            case 8:        
            {

                requestWindowFeature(Window.FEATURE_NO_TITLE);        
        		// MHWidget.nullTitlePadding is applied to the content frame before the image
        		// switcher layout is attached to it.
        		final View v = this.findViewById(android.R.id.content);
        		MHWidget.nullTitlePadding(v);
                
                setContentView(R.layout.image_switcher_1);

               
            } break;


 	    	case 15:
 	    	{
 	    		// Search layouts 15 and 5 request no window feature, so they keep the default
 	    		// window title.
 	    		setContentView(R.layout.searchview0);

 	    	} break;

 	    	case 5:
 	    	{
 	    		setContentView(R.layout.searchview);

 	    	} break;

	        // Ids 62 and 61 share main_view and differ only in the custom title bar layout.
	        case 62:
	        {
		        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		        setContentView(R.layout.main_view);

		        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		        							R.layout.maintitlebar_mb);

	        } break;
	        case 61:
	        {
		        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		        setContentView(R.layout.main_view);

		        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		        							R.layout.maintitlebar_sb);

	        } break;

	        case 12:
	        {
	    		setContentView(R.layout.settingsview);

	        } break;
	        case 14:
	        {
	            requestWindowFeature(Window.FEATURE_NO_TITLE);

	    		setContentView(R.layout.cross_searchview);
	        } break;
    	}

    }

	protected void setTitle(String aTitle) {
		iMHUIBinder.setTitle(this, aTitle);
	}
	
    /**
     * Creates the binder for the view id, stores it in iMHUIBinder and binds it to this activity;
     * an id with no case leaves any earlier binder in place.
     */
    protected void bindUI(int	aId, MHuiHandlers.MHUIintf	aIntf) {

    	switch (aId) {

	        case 15: 
	        case 5: {

	        	MHSearchViewUIbinder ui = new MHSearchViewUIbinder(aIntf);

	        	iMHUIBinder = ui;
	        	ui.bindTo(this);

	        } break;

	        case 7:
	        case 8: 
	        case 9:
	        case 10: {

	        	// One books-list binder class serves ids 7 to 10, so the id is passed on to bindTo
	        	// as well.
	        	MHBooksListUIbinder ui = new MHBooksListUIbinder(aIntf);

	        	iMHUIBinder = ui;
	        	ui.bindTo(this, aId);

	        } break;

	        case 6: {

	        	MHWebViewUIbinder ui = new MHWebViewUIbinder(aIntf);

	        	iMHUIBinder = ui;
	        	ui.bindTo(this);

	        } break;

	        case 12: {
	        	
	        	MHSettingsViewUIbinder uiSettings = new MHSettingsViewUIbinder(aIntf);
	        	iMHUIBinder = uiSettings;
	        	uiSettings.bindTo(this);
	        	
	        } break;
	        
	        case 14: {

	        	MHCrossSearchViewUIbinder ui = new MHCrossSearchViewUIbinder(aIntf);

	        	iMHUIBinder = ui;
	        	ui.bindTo(this);

	        } break;

    	}
    }

    /**
     * Default does nothing; MHTabView's refresh button calls this on the current tab's activity.
     */
    protected void refresh() {
    	//can be overwriten IMPORTANT
    	//WARNING !!!!!
    	//This is a refresh from the OPTIONS (main) point of view
    	//not refresh from the view point of view
    }
    
    //can be overwriten
    protected void dismissAllVisiblePopovers() {

    	Log.i(getClass().getSimpleName(), "dismissAllVisiblePopovers");

    	// Unlike onPause, this leaves the field set after dismissing, so onPause later dismisses
    	// the same popover again.
    	if (iPopoverController != null) {
    		iPopoverController.dismiss();
    	}
    }

	/**
	 * PopupWindow dismissal callback; the default ignores it.
	 */
	public void onDismiss() {
	}
	
    // Long click MENU
	public void bindContextMenuIntf(MHuiHandlers.MHContextMenuIntf	aIntf) {
		iMHContextMenuIntf = aIntf;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu,
            							View v,
            							ContextMenu.ContextMenuInfo menuInfo) { 
		
		// A bound context menu handler takes over creation, selection and closing; without one the
		// Activity defaults apply.
		if (iMHContextMenuIntf != null)  {
			iMHContextMenuIntf.onCreateContextMenu(menu, v, menuInfo);
		} else
			super.onCreateContextMenu(menu, v, menuInfo);

	}
 
	 
	@Override
	public boolean onContextItemSelected (MenuItem item) { //other context menus in other views
		
		boolean rc;
		
 		if (iMHContextMenuIntf != null)  {
 			rc = iMHContextMenuIntf.onContextItemSelected(item);
 		} else
 			rc =  super.onContextItemSelected(item);

		return rc;
	}

	@Override
	public void onContextMenuClosed (Menu menu) {

		if (iMHContextMenuIntf != null)  {
			iMHContextMenuIntf.onContextMenuClosed(menu);
		} else
			super.onContextMenuClosed(menu);
 	}
 


	// MAIN MENU
	public void bindOptionMenuIntf(MHuiHandlers.MHOptionMenuIntf aIntf) {
		iMHOptionMenuIntf = aIntf;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		boolean rc;

		// Each options-menu callback returns the bound handler's result, so the handler decides
		// whether the menu is shown and whether an item was consumed.
		if (iMHOptionMenuIntf != null)  {
			rc = iMHOptionMenuIntf.onOptionsItemSelected(item);
		} else
			rc = super.onOptionsItemSelected(item);
		
 		return rc;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		
		boolean rc;

		if (iMHOptionMenuIntf != null)  {
			rc = iMHOptionMenuIntf.onPrepareOptionsMenu(menu);
		} else
			rc = super.onPrepareOptionsMenu(menu);
		
 		return rc;
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
		boolean rc;

		if (iMHOptionMenuIntf != null)  {
			// The handler gets this activity's MenuInflater to inflate its own menu resources.
			rc = iMHOptionMenuIntf.onCreateOptionsMenu(menu, getMenuInflater());
		} else
			rc = super.onCreateOptionsMenu(menu);
		
 		return rc;
	}
	
	//OPTION MENU END
	
	
	//SEARCH
	
	public void bindSearchIntf(MHuiHandlers.MHSearchIntf aIntf) {
		// Also used by onResume, which calls viewStarted on the first resume after creation.
		iMHSearchIntf = aIntf;
	}	 

    @Override
    public boolean onSearchRequested() {

		boolean rc;
		
		if (iMHSearchIntf != null) {
			// The search key starts a search with a null first argument and -1, and the handler's
			// result goes back to the framework.
			rc = iMHSearchIntf.onSearch(null, -1);
		} else 
			rc = super.onSearchRequested();
		
		return rc;

	} 
    
}
