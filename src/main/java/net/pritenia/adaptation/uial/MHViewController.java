/*
 * Adds message-driven dialog handling to MHViewActivity. A subclass supplies iMHHandler; onStart
 * registers it and this activity as the main context with MHSystem.UIThreadMessageHandler, and
 * onDestroy removes both. Messages sent through send reach MHViewControllerHandler, which passes
 * each message id to the shared MHDialogs as a dialog id. Activity results are forwarded to
 * onChildResult, which only logs unless overridden.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;

public abstract class MHViewController extends MHViewActivity {


	//Message for generic UI handling (mostly dialogs)
	public static final int     MSG_JUMPTO_SAVED_ANCHOR			= 139;
	public static final int		MSG_SET_TITLE					= 140;
	public static final int		MSG_UPDATE_CONTROLS				= 141;
	public static final int		MSG_GO_HOME						= 142;	
	public static final int		MSG_SHOW_SAVED_ANNOTATIONS		= 144;
	public static final int		MSG_SHOW_ANNOTATIONS_ATTACHEMENTS		= 145;
 
	/**
	 * Left null here; obtainMHMessage and both send methods dereference it, so the subclass must
	 * set it before using them, and onStart registers whatever value it holds.
	 */
	protected MHViewControllerHandler	iMHHandler = null;

	/**
	 * Static, so one MHDialogs and the interfaces set through setMHViewMetadataIntf are shared by
	 * every controller instance.
	 */
	private static MHDialogs iMHDialogs = new MHDialogs();	
	  
	//If the child class don't like to use our MHDialogs
	//It has to set his own dialogs controller instead of ours
	protected void setMHViewMetadataIntf(
			MHDialogs.MHEditNoteIntf aMHEditNote,
			MHDialogs.MHViewIntf aMHViewIntf,
			MHDialogs.MHEditUserIdIntf aMHEditUserIdIntf)
	{
		iMHDialogs.iMHNoteIntf = aMHEditNote;
		iMHDialogs.iMHViewIntf = aMHViewIntf;
		iMHDialogs.iMHEditUserIdIntf = aMHEditUserIdIntf;
	}

	
	/**
	 * Wraps the R.id.webView view in a new MHWebView on each call.
	 */
	public MHWebView getMHWebView() {
     	WebView wv = (WebView) findViewById(R.id.webView);
	    return new MHWebView(wv);
	}


	@Override
	protected void onStart() {
        super.onStart();
        
		// Registered again on every start, so the most recently started controller receives
		// UI-thread messages and serves as the dialog context.
		MHSystem.UIThreadMessageHandler.setHandler(iMHHandler);
		MHSystem.UIThreadMessageHandler.setMainContext(this);//For dialogs
  	}

  	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The main context is cleared only when this controller set it last, as the handler is.
		MHSystem.UIThreadMessageHandler.clearHandler(iMHHandler);
		if (MHSystem.UIThreadMessageHandler.getMainContext() == this)
			MHSystem.UIThreadMessageHandler.setMainContext(null);
	}

	@Override
    protected void onPrepareDialog (int		id, 
									Dialog	dialog,
									Bundle	args) {
		//TODO: change CODE SMELL later
		iMHDialogs.onPrepareDialog(id,null,dialog,args);
    }   
       
    protected void  showDialog (int		id,
			   					String 	aMsg,
			   					MHDialogs.MHAlertHandle	aAlertHandle) {
		//TODO: change CODE SMELL later
    	iMHDialogs.showDialog(this, id,aMsg, aAlertHandle);	
    }

    public MHSystem.MHMessage	obtainMHMessage (int  what) {

        return iMHHandler.obtainMHMessage(what);
    }

    public void  send (MHSystem.MHMessage aMsg) {
        iMHHandler.sendMHMessage(aMsg);
    }
    public void  send (int  aMsgId) {
        iMHHandler.sendEmptyMessage(aMsgId);
    }

	@SuppressLint("HandlerLeak")
	public class MHViewControllerHandler extends MHSystem.MHHandler {

		@Override
		public boolean 	handleMHMessage (MHSystem.MHMessage	aMsg) { 

			int id = aMsg.what();

	    	// The switch has only a default branch, so every message id is shown as the dialog
	    	// with that id, with no text and no alert handle.
	    	switch (id) {	    	

	    		default: {
	    			iMHDialogs.showDialog(
	    					MHViewController.this, aMsg.what(), null, null);
	    		}
	    	}

			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
	                                    int resultCode,
	                                    Intent data) {

		Log.i(getClass().getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode);

		onChildResult(requestCode, resultCode);

	}

	  /**
	   * Default for subclasses that need no results; the Intent from onActivityResult is not
	   * passed on.
	   */
	  protected void onChildResult(int aId, int resultCode) {
		    Log.i(getClass().getSimpleName(), "onChildResult overwrite for own purpose");
	}

}
