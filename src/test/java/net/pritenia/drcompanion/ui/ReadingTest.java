package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pritenia.drcompanion.Reader;

/**
 * Reading a book: open it from the books list, follow its links, go back and forward and home.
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

	@Test
	public void openFollowBackForwardHome() throws Exception {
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
		iReader.iActivity.onHomeButton();
		iReader.pageLoaded();
		assertEquals(index, iReader.url());
	}
}
