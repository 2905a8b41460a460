/*
 * Configures a web view for JavaScript pages, installs itself as the view's client along with a
 * chrome client, and relays page, history and progress events to two callback interfaces. Each URL
 * is passed through MHWebView.stripFakePostfix before it is relayed, so the callbacks never see
 * that postfix. The callbacks are used without null checks, so setCallbacks must be called before
 * the view starts loading.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MHWebViewObserver extends WebViewClient{
	
	/**
	 * A progress of 100 is the load-finished value passed to onProgressChanged.
	 */
	public static final int PROGRESS_LOAD_FINISHED = 100;
	private MHWebView iWebView = null;
	private MHHistoryCallbackIntf iHistoryCallback = null;
	private MHPageCallbackIntf iPageCallback = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	public MHWebViewObserver(MHWebView webView){
		iWebView = webView;
		WebView web = (WebView)iWebView.getWebView();
		WebSettings webSettings = web.getSettings();
	    webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setSupportZoom(true);
		
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setDefaultTextEncodingName("utf-8");
	    web.setWebViewClient(this);
	    web.setWebChromeClient(new MyWebChromeClient());
	    web.clearCache(true);
	    
	}

	public void clearCache(){
		((WebView)iWebView.getWebView()).clearCache(true);    	
	}
	
	public void setCallbacks(MHHistoryCallbackIntf historyCallback, MHPageCallbackIntf pageCallback){
		iHistoryCallback = historyCallback;
		iPageCallback = pageCallback;
	}
	
	public MHWebView getWebView(){
		return iWebView;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		iHistoryCallback.updateHistory(MHWebView.stripFakePostfix(url));
		
	}
	
	@Override
	public void onPageFinished(WebView view, String url){
		super.onPageFinished(view, url);
		iPageCallback.loadFinished(MHWebView.stripFakePostfix(url));
		
	}
	


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		iPageCallback.loadStarted(MHWebView.stripFakePostfix(url));
		if (view instanceof MHWebViewTouch)
			((MHWebViewTouch)view).onPageStarted();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		super.onReceivedError(view, errorCode, description, failingUrl);
		iPageCallback.errorReceived(errorCode, description, MHWebView.stripFakePostfix(failingUrl));
	}
	
	@Override
	public void onLoadResource(WebView view, String url){
		super.onLoadResource(view, url);
		iPageCallback.resourceLoading(MHWebView.stripFakePostfix(url));
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// The callback decides on the stripped URL. Returning true stops the web view from loading
		// the URL itself.
		return iPageCallback.shouldOverrideLoading(MHWebView.stripFakePostfix(url));
	}
	
	public interface MHHistoryCallbackIntf{
		void updateHistory(String aUrl);
		void restoreCurrentHistory(String aUrl);
	}
	public interface MHPageCallbackIntf{
		void loadStarted(String aUrl);
		void loadFinished(String aUrl);
		void errorReceived(int aErrorCode, String aDescription, String aFailingUrl);
		void resourceLoading(String aUrl);
		boolean shouldOverrideLoading(String aUrl);
		void progressChanged(int aProgress);
	}

	/**
	 * Handles page alerts and reports load progress.
	 */
	final class MyWebChromeClient extends WebChromeClient{

	    @Override
	    public boolean onJsAlert (WebView view, String url, String message, final JsResult result){
	    	Log.d(getClass().getSimpleName(), message == null ? "null" : message);
	    	// The alert is confirmed and logged instead of shown, and returning true tells the web
	    	// view that no dialog is needed.
	    	result.confirm();
	    	return true;
	    }
	    @Override
	    public void onProgressChanged(WebView view, int progress) {
	    	MHWebViewObserver.this.iPageCallback.progressChanged(progress);
	    	if (progress == MHWebViewObserver.PROGRESS_LOAD_FINISHED){
	    		// When loading reaches 100, the history callback is told to restore its state for
	    		// the page now shown.
	    		MHWebViewObserver.this.iHistoryCallback.restoreCurrentHistory(MHWebView.stripFakePostfix(view.getUrl()));
	    	}
	    }
	    /**
	     * Only logs. It is not an override of a WebChromeClient method.
	     */
	    public void onSelectionStart(WebView view){
	    	Log.d(getClass().getSimpleName(),"onSelectionStart");
	    }
	}
}
