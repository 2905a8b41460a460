/*
 * Tracks each view's lifecycle state by id as bit flags, and wraps activity, email and browser
 * launches plus the handoff of results. Sub-activities receive their arguments and return their
 * results through MHTransientStore rather than intent extras. For that reason
 * startSubActivityForResult, finishWithData and finish each clear the same store and, where they
 * have data, refill it.
 */
package net.pritenia.adaptation.sal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUtils;

@SuppressLint("UseSparseArrays")
public class MHLauncher {
	/**
	 * The flags accumulate per view: created is 1, started 3 (1|2) and resumed 7 (1|2|4).
	 */
	static final int VIEW_CREATED = 0x01;
	static final int VIEW_STARTED = 0x02;
	static final int VIEW_RESUMED = 0x04;

	// Use these for send/finish
	public static final int VIEW_RESULT_OK = Activity.RESULT_OK;
	public static final int VIEW_RESULT_CANCEL = Activity.RESULT_CANCELED;

	/**
	 * Holds the state per view id. Pause drops back to created|started and stop to created, so
	 * each state always contains every earlier flag.
	 */
	static Map<Integer, Integer> iRunningActivities = new HashMap<Integer, Integer>();

	public static void onCreate(int aViewId) {
		iRunningActivities.put(aViewId, VIEW_CREATED);
	}

	public static void onStart(int aViewId) {
		iRunningActivities.put(aViewId, VIEW_CREATED | VIEW_STARTED);
	}

	/**
	 * Also true while resumed, since 7 & 2 is nonzero. It is false for unknown ids and for views
	 * that are only created or have stopped.
	 */
	public static boolean isStarted(int aViewId) {
		Integer rstarted = iRunningActivities.get(aViewId);
		return rstarted != null && (rstarted & VIEW_STARTED) != 0;
	}

	public static void onResume(int aViewId) {
		iRunningActivities.put(aViewId, VIEW_CREATED | VIEW_STARTED | VIEW_RESUMED);
	}

	public static void onPause(int aViewId) {
		onStart(aViewId);
	}

	public static void onStop(int aViewId) {
		onCreate(aViewId);
	}

	public static void onDestroy(int aViewId) {
		iRunningActivities.remove(aViewId);
	}


	public static void startActivity(Object aContext, Class<?> aCls) {
		Context ctx = MHSystem.getContext();
		// Falls back to the application context when aContext is null or is not a Context.
		if(aContext != null && aContext instanceof Context) {
			ctx = (Context)aContext;
		}
		Intent subActivity = new Intent(MHSystem.getContext(), aCls);
		ctx.startActivity(subActivity);
	}

	public static class EmailInfo {
		public String iAddress = null;
		public String iSubject = null;
		public String iMsg = null;
		public String iBookId = null;
	}

	/**
	 * Fills missing fields with the support address, the registration subject resource and the
	 * registration message formatted with iBookId, and writes the filled values back into aEInfo.
	 * Empty strings count as given, which is how startActivityForUrl suppresses the subject and
	 * message defaults.
	 */
	public static void startActivityForEmail(Context aCtx, EmailInfo aEInfo) {
	    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("text/html");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { (aEInfo.iAddress != null) ? aEInfo.iAddress : MHConstants.SUPPORT_EMAIL});

	    if(aEInfo.iSubject == null) {
	    	aEInfo.iSubject = aCtx.getResources().getString(MHSystem.MHResources.EMAIL_REGISTRATION_SUBJECT);
	    }
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, aEInfo.iSubject);

	    if(aEInfo.iMsg == null) {
	    	aEInfo.iMsg = String.format(aCtx.getResources().getString(MHSystem.MHResources.EMAIL_REGISTRATION_MESSAGE), aEInfo.iBookId);
	    }
	    emailIntent.putExtra(Intent.EXTRA_TEXT, aEInfo.iMsg);
	    aCtx.startActivity(emailIntent);
	}

	public static void startActivityForUrl(Context aCtx, String url) {
	    try {
            if(url.startsWith("mailto:")) {
                EmailInfo ei = new MHLauncher.EmailInfo();
                ei.iMsg = "";
                ei.iSubject = "";
                // Everything after the mailto: prefix, including any query part, becomes the
                // single recipient.
                ei.iAddress = url.substring("mailto:".length());
                MHLauncher.startActivityForEmail(aCtx, ei);
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Any browser may take it. If none can be started, the exception is only logged.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                aCtx.startActivity(i);
            }
	    }
	    catch(Exception e) {
	        MHUtils.MHLog.i(MHLauncher.class.getSimpleName(), "startActivityForUrl: " + e.getLocalizedMessage());
	    }
	}

	/**
	 * Arguments travel through MHTransientStore, not intent extras. The store is cleared first,
	 * so the child sees no stale data, such as a result an earlier child left.
	 */
	public static void startSubActivityForResult(Activity aParent, Class<?> actCls, int id, Object args) {
		MHUtils.MHLog.i(MHLauncher.class.getSimpleName(), "startActivity(" + actCls.getName());
	    try {
	    	Intent i = new Intent(aParent, actCls);
	    	MHUtils.MHTransientStore.clear();
	    	if(args != null) {
	    		MHUtils.MHTransientStore.set(args);
	    	}
	    	aParent.startActivityForResult(i, id);
	    }
	    catch(Exception e) {
	        MHUtils.MHLog.i(MHLauncher.class.getSimpleName(), "startSubActivityForResult: " + e.getLocalizedMessage());
	        MHUtils.MHTransientStore.clear();
	    }
	}

	/**
	 * The result intent stays empty, so the parent must read rtnData from MHTransientStore. A
	 * failure to store the data trips an assertion instead of finishing silently.
	 */
	public static void finishWithData(Activity aParent, int aResult, Object rtnData) {
		Intent i = new Intent();
		try {
			MHUtils.MHTransientStore.clear();
			MHUtils.MHTransientStore.set(rtnData);
		}
		catch(Exception e) {
			// this is an assertion
			Assert.assertTrue(false);
		}
		aParent.setResult(aResult, i);
		aParent.finish();
	}

	/**
	 * Clears the store so the parent sees no leftover data, such as its own arguments, after a
	 * cancel.
	 */
	public static void finish(Activity aParent, int aResult) {
		MHUtils.MHTransientStore.clear();
		finishWithResult(aParent, aResult);
	}

	/**
	 * Leaves the store untouched, so whatever it holds reaches the parent.
	 */
	public static void finishWithResult(Activity aParent, int aResult) {
		aParent.setResult(aResult);
		aParent.finish();
	}
}
