/*
 * Shows a splash screen and the EULA, then passes on to a login activity or the main activity,
 * both named in string resources. Subclasses supply the start mode, book id, startup views and
 * authentication type. When showMode returns non-zero the EULA is shown at once; when it returns
 * zero, a background thread waits out the splash time and for iStartDone to be set, then posts
 * SHOW_EULA to the Handler. iActive, iStartDone, iCls and iAuthCls are shared between that thread
 * and the UI thread. finishNrunMain either hands both classes to MHUserAuthentication or starts
 * the main activity and finishes the splash.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.divideandconquer.Eula;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHApplication;
import net.pritenia.adaptation.sal.MHSystem;

public abstract class MHSplash extends Activity implements Eula.OnEulaAgreedTo {

	
//	****************************************
//	start of methods/classes to be overridden
	
 	public static final int STARTED = 0x10000;
	
	/**
	 * SHOW_EULA is a message code compared as a whole, while the flags from 0x10000 upward are
	 * single bits tested with masks on showMode's result or a message's what.
	 */
	public static final int SHOW_EULA = 0xffff;

	/**
	 * @return zero to show the splash screen, otherwise the start flags
	 */
	protected abstract int showMode();

	/**
	 * @return current Book's Id
	 */
	protected abstract String getCurrentBookId();

	/**
	 * Asks whether to take the new storage: yes confirms it with MHSystem and calls
	 * storageChangeConfirmed, no finishes the splash.
	 */
	class StorageChangeConfirmation {
		MHMetadata.BookListEntry iBookEntry;
		int iMenuItem;
		
		void run(String aQuestion) {
		       DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
		                	MHSystem.confirmStorage();
		                	storageChangeConfirmed();
		                    break;

		                case DialogInterface.BUTTON_NEGATIVE:
		                    //No button clicked
		                	finish();
		                    break;
		                }
		            }
		        };

		        AlertDialog.Builder builder = new AlertDialog.Builder(MHSplash.this);
		        builder.setMessage(R.string.alert_storage_changed).setPositiveButton(R.string.alert_dialog_yes, dialogClickListener)
		            .setNegativeButton(R.string.alert_dialog_no, dialogClickListener).show();
		}
		
		public void confirm(String aQuestion, MHMetadata.BookListEntry aBookEntry, int aMenuItem) {
			iBookEntry = aBookEntry;
			iMenuItem = aMenuItem;
			run(aQuestion);
		}
	}

	/**
	 * To set up views once the splash wait is over
	 */
	protected abstract void setupStartupViews();

	/**
	 * To remove views before finishing
	 */
	protected abstract void resetShow();

	protected abstract void storageChangeConfirmed();
	
	Class<?> getMainActivity() throws ClassNotFoundException {
		String lMA = getResources().getString(R.string.main_activity);
		// Class.forName throws ClassNotFoundException when the named class is absent, and each
		// caller turns that into iCls = null.
		return Class.forName(lMA);
	}

	Class<?> getLoginViewActivity() throws ClassNotFoundException {
		String lLV = getResources().getString(R.string.loginview_activity);
		// An empty resource string gives no login class, so finishNrunMain skips authentication.
		return  lLV!=null&&lLV.length()>0?Class.forName(lLV):null;
	}

	public static final int SHOW_USERID_REGISTRATION = 0x20000;
	
	/**
	 * get the authentication type for this application
	 * @param aPInfo application Info
	 * @return authentication type
	 */
	protected abstract int getAuthenticationType(MHApplication.Info aPInfo);
	
	public static final int AUTHENTICATION_NEEDED = 0x40000;

//	end of methods/classes to be overridden
//	****************************************

	
	public static final int START_DONE = 0x80000;
	
	@SuppressLint("HandlerLeak")
	public class Handler extends MHSystem.MHHandler {

		protected Handler() {}

		/**
		 * Records start flags, or shows the EULA while the splash is not destroyed; when Eula.show
		 * returns true the flow continues at once with a delayed finish, and otherwise it waits
		 * for onEulaAgreedTo.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any what with the START_DONE bit is stored, which releases the splash thread's wait;
			// for example 0x80000|0x40000 = 0xC0000 also makes the thread look up the login
			// activity.
			if((msg.what&START_DONE) == START_DONE)
				iStartDone = msg.what;
			else if(msg.what==SHOW_EULA && !iDestroyed)
					if(Eula.show(
								MHSplash.this, 
								MHCustomisation.EULAForId(
													getCurrentBookId(),
													"EULA"
												)
							)
						)
					finishNrunMain(true);
		};
	}
	      
	// Written on the UI thread and polled by the splash thread.
	protected volatile boolean iActive = true;
	protected volatile int iStartDone = 0;
	private boolean iDestroyed = false;
	private Thread iSplashThread = null;
	/**
	 * Minimum splash time in milliseconds, read by the splash thread's loop.
	 */
	protected int iSplashTime = 1000;

	/**
	 * Main activity class, or null after a failed lookup or an interrupt; with both classes null,
	 * finishNrunMain only finishes the splash.
	 */
	Class<?> iCls = null;
	protected Class<?> iAuthCls = null;

	void manageFinish(boolean bDelayedFinish) {
		// A delayed finish runs resetShow and finish 900 ms later through iH, after startActivity
		// has been called.
		if(bDelayedFinish)
			iH.postDelayed(new Runnable() {
									@Override
									public void run() {
										immediateFinish();
									}
								},
							900
						);
		else
			immediateFinish();
	}
	
	void immediateFinish() {
		resetShow();
		finish();
	}

	
	private void finishNrunMain(boolean bDelayedFinish) {
		// With a login class, authentication takes over and the splash is neither finished nor its
		// handler cleared here.
		if(iAuthCls!=null) {
			MHApplication.Info lPInfo = new MHApplication.Info();
			lPInfo.iPackageName = MHSystem.getContext().getPackageName();
			MHUserAuthentication.authenticateUser(
								this,
								iAuthCls,
								iCls,
								getAuthenticationType(lPInfo)
							);
		}else if(iCls!=null) {
			MHSystem.UIThreadMessageHandler.clearHandler(iH);
			// Clearing iActive ends the timed part of the splash thread's wait.
			iActive = false;
			manageFinish(bDelayedFinish);
	        startActivity(new Intent(MHSystem.getContext(), iCls));			
	        return;
		}
		MHSystem.UIThreadMessageHandler.clearHandler(iH);
		iActive = false;
		manageFinish(bDelayedFinish);
	};
	
	
	@Override
	public void onEulaAgreedTo() {
		finishNrunMain(false);
	}
	
	protected Handler iH = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// iH is null here unless a subclass set it earlier, and the splash thread later posts to
		// it.
		MHSystem.UIThreadMessageHandler.setHandler(iH);

		iStartDone =  showMode();
		
	    // A non-zero mode skips the splash view and thread: the classes are looked up now and the
	    // EULA is shown at once, continuing without a delayed finish when Eula.show returns true.
	    if(iStartDone!=0) { // async
		    try {
		    	iCls = getMainActivity();
				if((iStartDone&AUTHENTICATION_NEEDED) == AUTHENTICATION_NEEDED)
					iAuthCls = getLoginViewActivity();
			} catch (ClassNotFoundException e) {
				// The EULA is still shown from finally when the lookup fails.
				iCls = null;
			}finally {
				if(Eula.show(
							this, 
							MHCustomisation.EULAForId(
												getCurrentBookId(),
												"EULA"
											)
						)
					)
					onEulaAgreedTo();
			}
	    	return;
	    }
		
		getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN
						);
		setContentView(R.layout.splash);
		
		ImageView imgv = (ImageView)findViewById(R.id.splashscreen);
		MHCustomisation.setSplashForId(getCurrentBookId(), imgv);
		// The start waits for the user to take the new storage.
		if(MHSystem.hasStorageChanged())
			new StorageChangeConfirmation().confirm(null, null, 0);
		
		
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					iCls = getMainActivity();
					// Example: with iSplashTime 1000 the loop starts at 200 and adds 100 per pass,
					// so an untouched splash sleeps 200 + 8×100 = 1000 ms; since showMode returned
					// 0 on this path, it also keeps waiting until a START_DONE message sets
					// iStartDone.
					sleep(200);
					for(
								int spanSoFar=200; 
								(iActive&&
										spanSoFar<iSplashTime)||
										iStartDone==0;
										spanSoFar+=100
								) {
						sleep(100);
					}
					
					if((iStartDone&AUTHENTICATION_NEEDED) == AUTHENTICATION_NEEDED)
						iAuthCls = getLoginViewActivity();
					
					// setupStartupViews runs on this background thread, not the UI thread.
					setupStartupViews();
				} catch (InterruptedException e) {
					iCls = null;
				} catch (ClassNotFoundException e) {
					iCls = null;
				} finally {
					// SHOW_EULA is posted even after an interrupt or a failed lookup; the handler
					// ignores it once the splash is destroyed.
					iH.sendEmptyMessage(SHOW_EULA);
				}
			}			
		};
		iSplashThread = splashThread;
		splashThread.start();
	}


	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// A touch ends the timed wait, except while MHSystem reports a changed storage.
		if(evt.getAction() == MotionEvent.ACTION_DOWN&&!MHSystem.hasStorageChanged())
			iActive = false;
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MHSystem.UIThreadMessageHandler.clearHandler(iH);
		// No start message reaches a destroyed splash, so its thread stops waiting for one, and
		// the agreement is not shown on it.
		iDestroyed = true;
		// Interrupting cuts a sleep short; the catch sets iCls to null and finally still posts
		// SHOW_EULA.
		if(iSplashThread != null)
			iSplashThread.interrupt();
	}

}
