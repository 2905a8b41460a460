package net.pritenia.drcompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import net.pritenia.adaptation.R;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.ui.BooksListViewActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;
import standin.BookServer;

/**
 * The reader with the pulmonology sample book, installed from the stand-in server and opened
 * from the books list, as a user gets there; and the page's part, which Robolectric's WebView
 * does not play: telling the reader that a page loaded, and following a link.
 */
public class Reader {
	public static final String BOOK = "pulmo_revision_1_0";

	public final BookServer iServer;
	public WebViewActivity iActivity;
	public PagePlayer iPage;

	public Reader() throws Exception {
		this(false);
	}

	/** With aCardiologyToo, the cardiology sample book is installed beside it. */
	public Reader(boolean aCardiologyToo) throws Exception {
		iServer = AppHost.startServer();
		try {
			open(aCardiologyToo);
		} catch (Exception | AssertionError e) {
			end();
			throw e;
		}
	}

	private void open(boolean aCardiologyToo) throws Exception {
		final int count = aCardiologyToo ? 2 : 1;
		AppHost.storeCredentials("2030-01-01T00:00:00Z", BookServer.PREFIX + BOOK, aCardiologyToo ? BookServer.PREFIX + "cardio_revision_1_0" : BookServer.PREFIX + BOOK);
		assertTrue(AppHost.runUntil(() -> BooksTasks.iBooksTasks.getBinder() != null && LocalBooks.iLocalBooks.doneUnpacking(), 10000));
		Intent reader = AppStartTest.throughEula();
		iActivity = AppHost.start(WebViewActivity.class, reader);
		Intent list = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		BooksListViewActivity books = AppHost.start(BooksListViewActivity.class, list);
		ListView store = AppHost.listTab(books, 1, count);
		AppHost.download(store, "Pulmonology Handbook", BOOK);
		if (aCardiologyToo)
			AppHost.download(store, "Cardiology Handbook", "cardio_revision_1_0");
		AppHost.choose(AppHost.listTab(books, 0, count), "Pulmonology Handbook", "Open");
		iPage = new PagePlayer(page());
		iPage.start();
		assertTrue(AppHost.runUntil(() -> page().getUrl() != null && page().getUrl().endsWith(BOOK + "/index.html"), 15000));
		pageLoaded();
	}

	public WebView page() {
		return (WebView) iActivity.findViewById(R.id.webView);
	}

	/** The page shown has loaded: the WebView tells its client, as on a device. */
	public void pageLoaded() throws Exception {
		WebView page = page();
		WebViewClient client = shadowOf(page).getWebViewClient();
		String url = page.getUrl();
		client.onPageStarted(page, url, null);
		client.doUpdateVisitedHistory(page, url, false);
		client.onPageFinished(page, url);
		AppHost.runUntil(() -> true, 0);
	}

	/** A tap on a link of the page: the reader decides, the WebView loads what it lets through. */
	public void follow(String aUrl) throws Exception {
		WebView page = page();
		if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, aUrl))
			page.loadUrl(aUrl);
		AppHost.runUntil(() -> true, 0);
		pageLoaded();
	}

	public String url() {
		return page().getUrl();
	}

	public ShadowWebView shadow() {
		return shadowOf(page());
	}

	public void end() {
		if (iPage != null)
			iPage.finish();
		iServer.stop();
		AppHost.end();
	}
}
