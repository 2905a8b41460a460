package net.pritenia.adaptation.ccal;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * Requests that run on their own and tell the user how they ended.
 */
public class MHHttpConnection {

	/**
	 * GETs the URL; the answer shows the success or failure string and is kept as a boolean
	 * preference under the key.
	 */
	public static class RunUrlRequest implements Runnable {
		private final String iUrl;
		private final int iOkStringId;
		private final int iFailStringId;
		private final String iPrefKey;

		public RunUrlRequest(String aUrl, int aOkStringId, int aFailStringId, String aPrefKey) {
			iUrl = aUrl;
			iOkStringId = aOkStringId;
			iFailStringId = aFailStringId;
			iPrefKey = aPrefKey;
		}

		@Override
		public void run() {
			boolean ok = false;
			try {
				MHHttpClient.downloadString(MHHttpClient.openGET(iUrl));
				ok = true;
			} catch (Exception e) {
				MHHttpErrorHandler.handleException(e, iUrl);
			}
			MHSystem.MHPreferences pref = MHSystem.MHPreferences.create();
			Object edit = pref.openEdit();
			pref.putBoolean(edit, iPrefKey, ok);
			pref.closeEdit(edit);
			pref.destroy();
			MHSystem.UIThreadMessageHandler.showText(ok ? iOkStringId : iFailStringId);
		}
	}
}
