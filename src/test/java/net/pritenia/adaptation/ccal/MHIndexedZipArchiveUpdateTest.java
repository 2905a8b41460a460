/*
 * Checks that update bundles are merged into a book's zip. Newer bundles override older entries,
 * entries on a deleted list are dropped, and the list itself is not copied. Each test builds small
 * zips in a temporary folder and drives updateFromZips with a bookmark that carries a recording
 * callback. The test then reads the merged temporary zip the callback was given. A bundle that is
 * not a zip must end in an error, leave no temporary file beside the book, and leave the update
 * lock balanced.
 */
package net.pritenia.adaptation.ccal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Update bundles merge into a book's zip: the newest entry wins and removed entries go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHIndexedZipArchiveUpdateTest {
	@Rule
	public TemporaryFolder iDir = new TemporaryFolder();

	/**
	 * Every entry path in the test zips starts with this book folder, so the merge sees them as
	 * one book's files.
	 */
	static final String P = "com.pritenia.books.a/";

	/**
	 * Records what the updater reports instead of acting on it, and returns null from both update
	 * calls so nothing is refused.
	 */
	static class Callback implements MHIndexedZipArchiveUpdate.MHZipUpdateCallbackIntf {
		Vector<String> iRemoved = new Vector<String>();
		String iTmpZip;
		String iDeleted;
		/**
		 * Goes up on lock and down on unlock, so 0 at the end means every lock was released.
		 */
		int iLocks;

		public String longBookId() {
			return "com.pritenia.books.a";
		}

		public void updateLock() {
			iLocks++;
		}

		public void updateUnlock() {
			iLocks--;
		}

		public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark b, String aPath, boolean aRemove) {
			iRemoved.add(aPath);
			return null;
		}

		/**
		 * Receives the merged temporary zip and the deleted names once the merge is done; both
		 * stay null when the merge never gets that far.
		 */
		public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark b, String aTmp, Date aETag, String aDeleted) {
			iTmpZip = aTmp;
			iDeleted = aDeleted;
			return null;
		}
	}

	@Before
	public void setUp() {
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		MHSystem.iSingleton.destroy();
	}

	/**
	 * Even indexes are entry names and odd ones their UTF-8 text, so the arguments must come in
	 * pairs.
	 */
	private File zip(String aName, String... aEntries) throws Exception {
		File f = new File(iDir.getRoot(), aName);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < aEntries.length; i += 2) {
			out.putNextEntry(new ZipEntry(aEntries[i]));
			out.write(aEntries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return f;
	}

	private static String read(ZipFile aZip, String aEntry) throws Exception {
		return MHUtils.MHStream.stringFrom(aZip.getInputStream(aZip.getEntry(aEntry)));
	}

	@Test
	public void bundlesMergeNewestFirst() throws Exception {
		File book = zip("a.zip", P + "index.html", "v0", P + "html/p1.html", "p1 v0", P + "html/p2.html", "p2 v0");
		// The older bundle replaces p1 and adds p3; the newer one replaces p1 again and deletes p2
		// through its deleted list.
		zip("com.pritenia.books.a.u01", P + "html/p1.html", "p1 v1", P + "html/p3.html", "p3 v1");
		zip("com.pritenia.books.a.u02", P + "html/p1.html", "p1 v2", MHIndexedZipArchiveUpdate.DELETED_LIST, P + "html/p2.html\n");

		MHZipArchive archive = new MHZipArchive(book.getPath());
		Callback cb = new Callback();
		MHIndexedZipArchiveUpdate.ZipUpdateBookmark bm = new MHIndexedZipArchiveUpdate.ZipUpdateBookmark();
		bm.iMHZipUpdateCallback = cb;
		bm.iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		bm.iCurrentTimestamp = 1000;
		// The bundle names are listed newest first (u02, then u01), with their folder given with a
		// trailing slash.
		MHIndexedZipArchiveUpdate.updateFromZips(archive, new Vector<String>(Arrays.asList("com.pritenia.books.a.u02",
				"com.pritenia.books.a.u01")), iDir.getRoot().getPath() + "/", bm);

		assertNull(bm.iErr);
		// Stage 3 is the stage a merge that ran to completion is expected to reach.
		assertEquals(3, bm.iStage);
		assertEquals(0, cb.iLocks);
		// The deleted list is handed on without the trailing newline it had in the bundle.
		assertEquals(P + "html/p2.html", cb.iDeleted);
		ZipFile merged = new ZipFile(cb.iTmpZip);
		// p1 has v0 in the book, v1 in u01 and v2 in u02; the newest value, v2, must win.
		assertEquals("p1 v2", read(merged, P + "html/p1.html"));
		assertEquals("p3 v1", read(merged, P + "html/p3.html"));
		assertEquals("v0", read(merged, P + "index.html"));
		assertNull(merged.getEntry(P + "html/p2.html"));
		assertNull(merged.getEntry(MHIndexedZipArchiveUpdate.DELETED_LIST));
		merged.close();
		// Three paths are reported through the per-path callback, and the removed p2 comes last.
		assertEquals(3, cb.iRemoved.size());
		assertTrue(cb.iRemoved.lastElement().endsWith(P + "html/p2.html"));
	}

	@Test
	public void brokenBundleGivesAnErrorThatDropsIt() throws Exception {
		File book = zip("a.zip", P + "index.html", "v0");
		// A bundle file whose bytes are plain text, so opening it as a zip fails.
		new FileOutputStream(new File(iDir.getRoot(), "com.pritenia.books.a.u01")).write("not a zip".getBytes());
		Callback cb = new Callback();
		MHIndexedZipArchiveUpdate.ZipUpdateBookmark bm = new MHIndexedZipArchiveUpdate.ZipUpdateBookmark();
		bm.iMHZipUpdateCallback = cb;
		MHIndexedZipArchiveUpdate.updateFromZips(new MHZipArchive(book.getPath()),
				new Vector<String>(Arrays.asList("com.pritenia.books.a.u01")), iDir.getRoot().getPath() + "/", bm);
		assertNotNull(bm.iErr);
		// The updater's zip errors are expected to use codes 256 through 266.
		assertTrue(bm.iErr.iCode >= 256 && bm.iErr.iCode <= 266);
		assertNull(cb.iTmpZip);
		// The temporary merge file beside the book must be gone after the failure.
		assertFalse(new File(book.getPath() + ".tmp").exists());
		assertEquals(0, cb.iLocks);
	}
}
