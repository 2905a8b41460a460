package net.pritenia.drcompanion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/**
 * A WebView that, as on a device, runs a javascript: URL in the page shown instead of going to
 * it; Robolectric runs no script, so the scripts are kept for the test that plays the page.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/** The scripts run in the page, in order, without the function the app runs each in. */
	public final List<String> iScripts = new CopyOnWriteArrayList<String>();
	/** The page shown when each script ran. */
	public final List<String> iPages = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String aUrl) {
		if (aUrl.startsWith("javascript:")) {
			iPages.add(String.valueOf(getLastLoadedUrl()));
			iScripts.add(aUrl.substring("javascript:".length()).replaceAll("(?s)^\\(function\\(\\)\\{(.*)\\}\\)\\(\\)$", "$1"));
		} else
			super.loadUrl(aUrl);
	}
}
