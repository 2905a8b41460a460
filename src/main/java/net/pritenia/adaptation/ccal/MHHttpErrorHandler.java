package net.pritenia.adaptation.ccal;

import org.apache.http.client.HttpResponseException;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * The one place where HTTP failures are logged, with the URL and, for an answer the server
 * refused, its status. It never throws, so the caller's exception stays the one that counts.
 */
public class MHHttpErrorHandler {

	public static void handleException(Exception aE, String aUrl) {
		String status = aE instanceof HttpResponseException
				? " status " + ((HttpResponseException) aE).getStatusCode() : "";
		MHUtils.MHLog.i(MHHttpErrorHandler.class.getSimpleName(), aUrl + status + ": " + aE);
	}
}
