/*
 * Builds a tabbed screen whose tabs come from a subclass-supplied MHTabViewIntf, each tab hosting
 * its own activity started by intent. onCreate clears transient data and runs the subclass
 * create() hook, which must register the interface through setTabViewIntf. It then asks getTabSpec
 * for indexes 0, 1, 2 and so on until it returns null. The lifecycle callbacks report to
 * MHLauncher, and the custom title bar wired in setLayout sends refresh to the current tab's
 * activity and search to the interface. Child activities call onRefreshControls to update the
 * title bar buttons and the spinning icon, whose animation onDestroy stops if still running.
 */
package net.pritenia.adaptation.uial;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import junit.framework.Assert;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHBooksListUIbinder;

public abstract class MHTabView extends TabActivity { 

	/**
	 * Describes one tab: iId becomes the TabHost tag, iTitleId is the string resource shown as the
	 * indicator, and iViewClass is the activity class started as the tab's content.
	 */
	public static class MHTabSpec {

		public Class<?> 	iViewClass = null;
		public String		iId = null;
		public int			iTitleId;


		public MHTabSpec(Class<?>	aViewClass, String aId, int	aTitleId) {

			iViewClass	= 	aViewClass;
			iId 		=	aId;
			iTitleId	=	aTitleId;
		}
	}

	/**
	 * Supplies tab specs and search handling; it stays null until a subclass calls setTabViewIntf,
	 * and both onCreate and onSearchRequested rely on it being set.
	 */
	private MHTabViewIntf 	iMHTabViewIntf = null;

	public void setTabViewIntf(MHTabViewIntf i) {
		iMHTabViewIntf = i; 
	}

	/**
	 * Non-null only while a refresh is shown as running; onRefreshControls creates and clears it,
	 * and onDestroy stops any one still running.
	 */
	MHAnimationsHelpController.MHRotationIllusion iRotationIllusion = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //
        // Makes sure no transient data is left over
        //
        MHUtils.MHTransientStore.clear();

        try {

        	// Runs first so the subclass can set iMHTabViewIntf before the assertion below checks
        	// it.
        	create();

            // Converts the fixed 35-unit tab height to pixels against the 160 dpi baseline: at 240
            // dpi the factor is 1.5 and the height 52 pixels, the 52.5 being truncated by the int
            // cast.
            float scaleFactor = MHSystem.MHScreen.getDpi() / 160f;
	        int spacerHeight = (int) (35f * scaleFactor);

        	Assert.assertTrue("iMHTabViewIntf must be set", iMHTabViewIntf != null);

	        int         i = 0;  
	        MHTabSpec	lSpec;
	        TabHost 	tabHost = getTabHost();
	        TabHost.TabSpec 	spec;  // Reusable TabSpec for each tab  

	        Resources res = getResources(); 

			// Add a tab for each spec until the interface returns null
			while ((lSpec = iMHTabViewIntf.getTabSpec(i)) != null) {
				spec = tabHost.newTabSpec(lSpec.iId).setIndicator(res.getString(lSpec.iTitleId)).setContent(new Intent(this, lSpec.iViewClass));
				tabHost.addTab(spec);
				
		        TabWidget tabWidget = tabHost.getTabWidget();
		        // Tabs are added in index order, so child i of the widget is the tab just added;
		        // the post-increment then moves i to the next spec index.
		        tabWidget.getChildAt(i++).getLayoutParams().height = spacerHeight;
			}

            MHLauncher.onCreate(11);

        }

        catch (Exception e) {

			// Any exception from create, tab building or the launcher call ends the activity
			// through MHLauncher instead of leaving a half-built screen.
			MHLauncher.finish(this, 0);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		MHLauncher.onStart(11);
	}

    @Override
    public void onResume() {
        super.onResume();       
        MHLauncher.onResume(11);
    }

	@Override
    public void onPause() {
        super.onPause();
        MHLauncher.onPause(11);
    }

  	@Override
	public void onStop() {
		super.onStop();
		MHLauncher.onStop(11);
	}

  	@Override
	public void onDestroy() {
			// Stopped before the subclass destroy hook and before super.onDestroy, so the
			// animation no longer touches the title icon once teardown begins.
			if (iRotationIllusion != null) {
				iRotationIllusion.stop();
				iRotationIllusion = null;
			}
			destroy();
			MHLauncher.onDestroy(11);
	        super.onDestroy();
	}

  	protected void switchToTab(int aTab) {

		TabHost th = getTabHost();
		th.setCurrentTab(aTab);
	}

	protected abstract void		create() throws Exception;
	public abstract void		destroy();

	protected abstract void	onChildResult(int requestCode, int resultCode);

	@Override
	protected void onActivityResult (int requestCode,
             							int resultCode,
             							Intent data) {

		// Only the request and result codes reach the subclass; the returned Intent is dropped.
		onChildResult(requestCode, resultCode);

	}

	public interface MHTabViewIntf {

		public MHTabSpec	getTabSpec(int aIndex);
		public void			onSearchRequestBtn();
	}

	public void setLayout(int	aId) {

        // Requested before the custom title layout is set below, since setFeatureInt needs the
        // feature to be requested first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		final View v = 	this.findViewById(android.R.id.content);
		MHWidget.nullTitlePadding(v);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                					R.layout.bookslist_titlebar);
        
        TextView t = (TextView) findViewById(R.id.titleText);
    	t.setText(R.string.BooksListView);
    	
    	
    	
    	//Refresh button
    	
    	ImageButton btn = (ImageButton) findViewById(R.id.refreshOpt);

		btn.setOnClickListener(new View.OnClickListener() {

	         public void onClick(View v) {
	        	 
	        	// The refresh goes to whichever tab activity is current, and the cast requires
	        	// every tab activity to extend MHViewActivity.
	        	LocalActivityManager mgr = MHTabView.this.getLocalActivityManager();  
	        	MHViewActivity curA =  (MHViewActivity) mgr.getCurrentActivity(); 
	       	    curA.refresh();	 
	         }
		});
		
		//Optional search button
		ImageButton btn1 = (ImageButton) findViewById(R.id.searchOpt);
		// The search button exists only in some title bar layouts, so a missing view just leaves
		// search unbound.
		if (btn1 != null) {

			btn1.setOnClickListener(new View.OnClickListener() {

	           public void onClick(View v) {
	        	   MHTabView.this.onSearchRequested();
	           }
			});
		}
 
			
	}
 
	public void onRefreshControls(MHViewActivity aActivity, boolean bRefreshing) {
		// Stays 0 unless the reporting activity implements MHBooksListUIbinderIntf, in which case
		// its own view id is used.
		int viewId = 0;

		if (aActivity instanceof MHBooksListUIbinder.MHBooksListUIbinderIntf)
			viewId = ((MHBooksListUIbinder.MHBooksListUIbinderIntf) aActivity).viewId();
		
		ImageButton btn = (ImageButton) findViewById(R.id.refreshOpt);

		// For view id 10 the refresh icon stays and the button is disabled while refreshing; for
		// any other view the button switches to the cancel icon during a refresh and stays
		// enabled.
		if (viewId == 10) {
			//TODO: here we need to set another icon, 
			//enabled only when the other threads are done with the refresh
			btn.setImageResource(R.drawable.refresh_ic);
			btn.setEnabled(!bRefreshing);
		} else {
			btn.setImageResource(bRefreshing ? android.R.drawable.ic_menu_close_clear_cancel : R.drawable.refresh_ic);
		}
		
		// A refresh start creates the rotation on R.id.icon only if none is running, so repeated
		// true calls do not stack animations; a refresh end stops and drops it.
		if (bRefreshing) {
			if (iRotationIllusion == null) {

				final View v = findViewById(R.id.icon);
				iRotationIllusion = new MHAnimationsHelpController.MHRotationIllusion(v);
				iRotationIllusion.start();
			}
		} else
			if (iRotationIllusion != null) {
				iRotationIllusion.stop();
				iRotationIllusion = null;
			}
		
        
		//Optional search button
		ImageButton btn1 = (ImageButton) findViewById(R.id.searchOpt);
		if (btn1 != null) {

		    // Search is enabled only for view id 10, so any other tab, or an activity without the
		    // binder interface, disables it.
		    btn1.setEnabled(viewId == 10);
		
		}
		
	}

	@Override
	public boolean onSearchRequested() {

		// Forwards the search key to the interface; returning false tells the framework no search
		// UI was started.
		iMHTabViewIntf.onSearchRequestBtn();

		return false;
	}
  
}
