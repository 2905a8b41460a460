/*
 * Wraps an Android WebView and hides the "fake" suffix used when pages are loaded from in-memory
 * data. The byte-array loadDataWithBaseURL decodes the bytes, adds the suffix to the base URL
 * unless it contains ".html#", updates the observer's history and loads the page. getUrl strips
 * the suffix again and percent-decodes the result, and the other methods pass straight to the
 * WebView.
 */
package net.pritenia.adaptation.uial;

import android.net.Uri;
import android.webkit.WebView;

public class MHWebView {

	public final static String HTML_ANCHOR = ".html#";
        public final static String FAKEURL_POSTFIX = "fake";

	//Appends the fake postfix unless the url already points to an anchor
	private static String addFakePostfix(String aUrl) {
		// For example "book.html" becomes "book.htmlfake", while "book.html#ch2" and null are
		// returned unchanged.
		return (aUrl!=null && aUrl.indexOf(HTML_ANCHOR)==-1) ? aUrl+FAKEURL_POSTFIX : aUrl;
	}  
	
	//Suffix added to generate url in the address bar (different from original html page)
	//This would happen only when it is solved with data
        static String stripFakePostfix (String aUrl) {
                // Removes the suffix from any URL ending in "fake", whether added here or not:
                // "book.htmlfake" becomes "book.html"; null passes through.
                return aUrl != null && aUrl.endsWith(FAKEURL_POSTFIX) ?
                        aUrl.substring(0, aUrl.length()-FAKEURL_POSTFIX.length()) :
                        aUrl;
        }

	private WebView iWebView = null;
	
	public MHWebView(Object aWebView) {
		// The argument must be a WebView; any other object fails this cast with
		// ClassCastException.
		iWebView = (WebView) aWebView;
	}
	
	public void loadUrl(String	aUrl) {
	
		iWebView.loadUrl(aUrl); 
	}
	public void loadDataWithBaseURL (String aBaseUrl, String aData, String aMimeType, String aEncoding, String aHistoryUrl)  {

		iWebView.loadDataWithBaseURL(aBaseUrl, aData, aMimeType, aEncoding, aHistoryUrl);
	}

		
	
	public boolean canGoBack() {
		return iWebView.canGoBack();
	}   

	public boolean canGoForward() {
		return iWebView.canGoForward();
	}   

	public void reload() {
		iWebView.reload();
	}   


	public String getUrl() {
        	// Uri.decode turns escapes such as "%20" into plain characters once the suffix is
        	// removed.
        	String s = stripFakePostfix( iWebView.getUrl() );  
        	if (s!=null)
                	s = Uri.decode(s);

        	return s;
	}   
	
	public void goBack() {
		iWebView.goBack();
	}  

	public void goForward() {
		iWebView.goForward();
	}

	public void addJavascriptInterface(Object aObject, String aName) {
		iWebView.addJavascriptInterface(aObject, aName);
	}
	
	public Object getWebView() {
		return iWebView;
	}
        
        
	public void loadDataWithBaseURL(MHWebViewObserver.MHHistoryCallbackIntf	aObserver, String aUrl, byte[] data, String 	mime, 		String coding, String  historyUrl) 

    	throws Exception {

		// Throws UnsupportedEncodingException when coding names no supported charset, before
		// anything is recorded or loaded.
		String s = new String(data, coding);  
       
	    aUrl = addFakePostfix(aUrl);
	
        // The observer sees the history URL before the page starts loading.
        aObserver.updateHistory(historyUrl);
        
        iWebView.loadDataWithBaseURL(aUrl, s, mime, coding, historyUrl);
	}
}
