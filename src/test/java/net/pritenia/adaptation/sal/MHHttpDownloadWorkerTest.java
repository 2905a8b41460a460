/*
 * Checks MHHttpDownloadWorker against a local server that serves a 100000-byte book and honours
 * one-sided byte ranges. A part file of 40000 bytes must make the worker ask for bytes=40000-. The
 * worker must then report the full length and rename the part file into the destination. A path
 * the server does not know must end in the exception callback, with the part file kept and no
 * destination made.
 */
package net.pritenia.adaptation.sal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

/**
 * A download resumes its part file with a Range request and becomes the destination when done;
 * a refused one ends in the exception and keeps the part file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHHttpDownloadWorkerTest {
	@Rule
	public TemporaryFolder iDir = new TemporaryFolder();

	private HttpServer iServer;
	/**
	 * Each byte is (i * 7) cast to a byte, so a wrong offset on resume shows up in the final
	 * comparison.
	 */
	private final byte[] iBook = new byte[100000];
	private volatile String iRange;

	static class Observer implements MHHttpDownloadWorker.HttpDownloadWorkerIntf {
		/**
		 * Both end callbacks count this down, so one await covers done or failure.
		 */
		final CountDownLatch iEnd = new CountDownLatch(1);
		Exception iError;
		long iTotal;
		boolean iDone;

		public void dwnlOnException(Exception e) {
			iError = e;
			iEnd.countDown();
		}

		public void dwnlReportProgress(long aLength, long aProgress, long aPercentage) {
			iTotal = aLength;
		}

		public void dwnlOnDone() {
			iDone = true;
			iEnd.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
		for (int i = 0; i < iBook.length; i++)
			iBook[i] = (byte) (i * 7);
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/book.zip", ex -> {
			iRange = ex.getRequestHeaders().getFirst("Range");
			// Takes the digits of the Range header as the start offset: "bytes=40000-" gives
			// 40000; without the header the server starts at 0.
			int from = iRange == null ? 0 : Integer.parseInt(iRange.replaceAll("\\D", ""));
			if (from > 0)
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (iBook.length - 1) + "/" + iBook.length);
			// A resumed request gets 206 with only the remaining bytes, 60000 for offset 40000; a
			// full request gets 200.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, iBook.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(iBook, from, iBook.length - from);
			out.close();
		});
		iServer.start();
	}

	@After
	public void tearDown() {
		MHSystem.iSingleton.destroy();
		iServer.stop(0);
	}

	private String url(String aPath) {
		return "http://127.0.0.1:" + iServer.getAddress().getPort() + aPath;
	}

	@Test
	public void partFileResumesAndIsRenamedWhenDone() throws Exception {
		File dst = new File(iDir.getRoot(), "a.zip");
		File part = new File(iDir.getRoot(), "a.zpart");
		FileOutputStream out = new FileOutputStream(part);
		// The first 40000 bytes of the book, so the resumed part must fit exactly after them.
		out.write(Arrays.copyOf(iBook, 40000));
		out.close();

		Observer obs = new Observer();
		// The part file name is the destination with its extension replaced by the given suffix,
		// matching a.zpart here.
		MHHttpDownloadWorker worker = new MHHttpDownloadWorker(url("/book.zip"), dst.getPath(), ".zpart");
		worker.start(null, obs);
		assertTrue(obs.iEnd.await(20, TimeUnit.SECONDS));
		// The download has already ended; abort here only stops the worker, which isRunning then
		// confirms.
		worker.abort();

		assertTrue(obs.iDone);
		assertEquals("bytes=40000-", iRange);
		// The reported length is the whole book, 100000, not the 60000 bytes sent in this
		// response.
		assertEquals(iBook.length, obs.iTotal);
		assertFalse(part.exists());
		assertArrayEquals(iBook, Files.readAllBytes(dst.toPath()));
		assertFalse(worker.isRunning());
	}

	@Test
	public void refusedDownloadKeepsThePartFile() throws Exception {
		File dst = new File(iDir.getRoot(), "b.zip");
		File part = new File(iDir.getRoot(), "b.zpart");
		Files.write(part.toPath(), new byte[] { 1, 2, 3 });
		Observer obs = new Observer();
		// No context is made for /missing, so the server answers 404.
		new MHHttpDownloadWorker(url("/missing"), dst.getPath(), ".zpart").start(null, obs);
		assertTrue(obs.iEnd.await(20, TimeUnit.SECONDS));
		assertNotNull(obs.iError);
		assertFalse(obs.iDone);
		// The three bytes already downloaded are kept for a later resume.
		assertTrue(part.exists());
		assertFalse(dst.exists());
	}
}
