package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.AppStartTest;
import net.pritenia.drcompanion.Reader;

/**
 * Reading a book: open it from the books list, follow its links, go back and forward by the
 * buttons and by a swipe, and home; the reader opened again shows the last page read, and keeps
 * the dialogs when the one before it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Reader iReader;

	@Before
	public void setUp() throws Exception {
		iReader = new Reader();
	}

	@After
	public void tearDown() {
		iReader.end();
	}

	/** A finger drawn across the page from aFromX to aToX in 300 ms, as a fling of about 500 px/s. */
	private void swipe(float aFromX, float aToX) throws Exception {
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i <= 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(start, start + i * 100, action, aFromX + (aToX - aFromX) * i / 3, 100, 0);
			iReader.page().dispatchTouchEvent(e);
			e.recycle();
		}
		AppHost.runUntil(() -> true, 0);
		iReader.pageLoaded();
	}

	@Test
	public void openFollowBackForwardSwipeHomeAndReopen() throws Exception {
		String index = iReader.url();
		String ch1 = index.replace("index.html", "html/ch1.html");
		iReader.follow(ch1);
		assertEquals(ch1, iReader.url());
		assertTrue(new java.io.File(ch1.substring("file://".length())).exists());
		iReader.iActivity.onGoBackButton(1);
		iReader.pageLoaded();
		assertEquals(index, iReader.url());
		iReader.iActivity.onGoForwardButton(1);
		iReader.pageLoaded();
		assertEquals(ch1, iReader.url());
		swipe(150, 300);
		assertEquals(index, iReader.url());
		swipe(300, 150);
		assertEquals(ch1, iReader.url());
		iReader.iActivity.onHomeButton();
		iReader.pageLoaded();
		assertEquals(index, iReader.url());

		iReader.follow(ch1);
		iReader.iActivity.finish();
		AppHost.runUntil(() -> true, 0);
		WebViewActivity again = AppHost.start(WebViewActivity.class, AppStartTest.throughEula());
		assertEquals(ch1, ((WebView) again.findViewById(R.id.webView)).getUrl());

		// a reader that closes after a new one has started leaves the dialogs to the new one
		Intent next = AppStartTest.throughEula();
		again.finish();
		WebViewActivity last = AppHost.start(WebViewActivity.class, next);
		assertTrue(AppHost.runUntil(() -> again.isDestroyed(), 5000));
		assertSame(last, MHSystem.UIThreadMessageHandler.getMainContext());
	}
}
