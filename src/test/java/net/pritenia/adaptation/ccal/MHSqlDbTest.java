/*
 * Exercises AnnotationsSql, which runs on MHSqlDb, through its whole lifecycle. The database file
 * must not exist before the first write. Rows are inserted or updated by page URL, searched with a
 * display query, deleted by book id, and read again after the database is closed and reopened.
 */
package net.pritenia.adaptation.ccal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.database.Cursor;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.AnnotationsSql;

/**
 * The notes index: AnnotationsSql on MHSqlDb makes its table on first use and is searched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHSqlDbTest {

	@Before
	public void setUp() {
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		MHSystem.iSingleton.destroy();
	}

	@Test
	public void annotationsAreIndexedUpdatedAndSearched() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "etc");
		dir.mkdirs();
		// The database lives in an etc folder under the app's files folder, which is created
		// first.
		AnnotationsSql sql = new AnnotationsSql(new File(dir, AnnotationsSql.DATABASE_NAME).getPath());
		// Nothing has been written yet, so the file must not exist; the first insert creates it.
		assertFalse(sql.dbFileExists());

		sql.insertRow("file:///b/com.pritenia.books.a/html/p1.html", "Heart", "d", new Vector<String>(Arrays.asList("mitral valve")));
		// Same URL as the row above, so this updates that row rather than adding a second one for
		// p1.
		sql.insertOrUpdateRow("file:///b/com.pritenia.books.a/html/p1.html", "Heart", "d2", new Vector<String>(Arrays.asList("aortic valve")));
		sql.insertRow("file:///b/com.pritenia.books.b/html/p2.html", "Lung", "d", new Vector<String>(Arrays.asList("asthma")));
		assertTrue(sql.dbFileExists());

		String[] terms = { "aortic" };
		// The terms array serves both to build the query and as its bound arguments; only the
		// updated p1 row holds "aortic".
		Cursor c = sql.rawQuery(AnnotationsSql.constructDisplayQueryFor(1, terms), terms);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("file:///b/com.pritenia.books.a/html/p1.html", new MHSqlDb.MHCursor(c).getString("url"));
		c.close();

		// The book id matches the one row whose URL holds that book's folder.
		assertEquals(1, sql.deleteRowsForBookId("com.pritenia.books.b"));
		sql.close();
		// Closing and reopening shows that the deletion was kept in the file.
		sql.open();
		// An empty term with no arguments is expected to list every row; only p1 remains, so the
		// count is 1.
		Cursor all = sql.rawQuery(AnnotationsSql.constructDisplayQueryFor(1, new String[] { "" }), null);
		assertEquals(1, all.getCount());
		all.close();
		sql.close();
	}
}
