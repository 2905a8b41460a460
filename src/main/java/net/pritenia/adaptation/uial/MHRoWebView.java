/*
 * Wraps a WebView, created hidden at full width and the given height, that shows HTML strings with
 * JavaScript on and an MHJSDispatcher bridge attached. load configures the view, attaches this
 * client and marks the next navigation as the first; shouldOverrideUrlLoading reads that flag to
 * decide where each request goes. dismiss detaches both clients, stops loading and hides the view
 * again.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.sal.MHLauncher;

@SuppressLint("SetJavaScriptEnabled")
public class MHRoWebView extends WebViewClient {

	private WebView iWebView;

	final class RoWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	    {
	    	// Returning true after confirm marks the alert as handled, so no dialog appears and
	    	// the page script carries on.
	    	Log.d(this.getClass().getSimpleName(), message);
	        result.confirm();
	        return true;
	    }
	}

	public MHRoWebView(Context ctx,  int aHeight, float aWeight){
		LinearLayout.LayoutParams lLLParams = new LinearLayout.LayoutParams(
															ViewGroup.LayoutParams.MATCH_PARENT,
															aHeight
														);
		iWebView = new WebView(ctx);
		iWebView.setVisibility(View.GONE);
		iWebView.setLayoutParams(lLLParams);
		iJSDispatcher = new MHJSDispatcher();
	}

	public WebView getWebView(){
		return iWebView;
	}

	public void dismiss(){
		delayedDismissal();
	}

	/**
	 * One dispatcher per instance, added to the page under the name d0xP on every load.
	 */
	MHJSDispatcher iJSDispatcher = null;

	private void delayedDismissal() {
		// Detaching the clients first keeps a page that is still loading from calling back into
		// this object.
		iWebView.setWebViewClient(null);
		iWebView.setWebChromeClient(null);
		iWebView.stopLoading();
		iWebView.setVisibility(View.GONE);
	}

	private boolean ibFirstNavigation = true;

	public void load(String aHtmlData, String aUrl) {
		// Reset on every load so the first request after each load is treated as the first again.
		ibFirstNavigation = true;
		WebSettings lSets = iWebView.getSettings();
		lSets.setSavePassword(false);
		lSets.setSaveFormData(false);
		lSets.setSupportZoom(true);
		lSets.setJavaScriptEnabled(true);
		lSets.setDefaultTextEncodingName("utf-8");
		iWebView.setWebViewClient(this);
		iWebView.setWebChromeClient(new RoWebChromeClient());
		// The cache is emptied on every load, so resources are fetched again each time.
		iWebView.clearCache(true);
		iWebView.addJavascriptInterface(iJSDispatcher, "d0xP");
		// aUrl serves as both the base and the history URL, so relative links in the HTML resolve
		// against it.
		iWebView.loadDataWithBaseURL(aUrl,
										aHtmlData,
										"text/html",
										"utf-8",
										aUrl
									);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The first navigation after a load returns true, so the WebView does not follow it.
		// Later ones load normally when they stay in local files; any other page would get the
		// view's JavaScript bridge, so it is handed to the browser instead.
		boolean lbRet = ibFirstNavigation;
		
		ibFirstNavigation = false; // next time a normal click
		
		// Example: after load, a first request to any URL returns true; a second to a file URL
		// returns false and loads in the view; a second to an http URL goes to MHLauncher and
		// returns true.
		if (!lbRet && !MHUtils.MHUrl.isFileUrl(url)) {
			MHLauncher.startActivityForUrl(view.getContext(), url);
			lbRet = true;
		}
		return lbRet;
	}

}
