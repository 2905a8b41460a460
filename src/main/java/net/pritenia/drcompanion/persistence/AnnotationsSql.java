/*
 * Stores annotations in a SQLite table keyed by a unique URL. Each row carries a title, a
 * description, and a space-separated string of search words that generateSearchTerms deduplicates
 * ignoring case. Writers build that string, then insert, update or delete while holding a
 * ReentrantLock shared by all instances; query and rawQuery only tryLock and fail at once if
 * another thread holds it. constructDisplayQueryFor produces the SELECT whose placeholders callers
 * bind to their terms, matching each term as a substring of the stored words. dbFileExists
 * discards a database file that lacks the annotations table.
 */
package net.pritenia.drcompanion.persistence;

import android.database.Cursor;
import android.database.SQLException;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import net.pritenia.adaptation.ccal.MHDbMetadata;
import net.pritenia.adaptation.ccal.MHSqlDb;

public class AnnotationsSql extends MHSqlDb {

	public static final String DATABASE_NAME = "annotationsDB.sql";
	private static final String TABLE = "annotations";
	private static final int DATABASE_VERSION = 1;

	public static final String DISPLAY_TITLE = "Annotations";

	public static final String URL = "url";
	public static final String DESCRIPTION = "description";
	public static final String TITLE = "title";
	public static final String SEARCH_TERMS = "searchTerms";
	public static final String[] DISPLAY_COLS = new String[] { TITLE,
			DESCRIPTION };

	// unified AS _id for compatibility , all my cursors have primary keys "pk"
	private static final String SELECT_COLUMNS = "pk AS _id, " + TITLE + ", "
			+ DESCRIPTION + ", " + URL;

	public static final int MAX_DESCRIPTION_LEN = 128;
	/**
	 * Soft cap checked before each append, so the result can exceed it by one word.
	 */
	public static final int MAX_SEARCH_TERMS_LEN = 512;

	public AnnotationsSql(String filename) {
		super(filename);
		// The lock is static, so the first instance creates it and every later instance shares it.
		if (iLock == null)
			iLock = new ReentrantLock();
		iOpenHelper = new MHSqlDb.OpenHelper(iDbFileName, DATABASE_VERSION);
	}

	/**
	 * With no first term, returns an unfiltered select and sets aTerms[0] to null. Otherwise it
	 * adds one LIKE clause per array element: two terms give "searchTerms LIKE '%' || ? || '%' AND
	 * searchTerms LIKE '%' || ? || '%'", and the caller must bind each term in order.
	 */
	public static String constructDisplayQueryFor(int aNumOfTerms,
			String[] aTerms) {
		StringBuffer buff;
		String term = (aTerms != null ? aTerms[0] : null);
		if (term == null || term.length() <= 0) {
			if (aTerms != null)
				aTerms[0] = null;
			return String.format("select %s from %s", SELECT_COLUMNS, TABLE);
		} else {
			buff = new StringBuffer();
			for (int i = 0; i < aTerms.length; ++i) {
				if (buff.length() > 0)
					buff.append(" AND ");
				buff.append(SEARCH_TERMS);
				buff.append(" LIKE '%' || ? || '%'");
			}
			return String.format("select %s from %s where %s", SELECT_COLUMNS,
					TABLE, buff.toString());
		}
	}

	/**
	 * Returns null when all inputs are empty, or else the distinct words joined by single spaces.
	 */
	private String generateSearchTerms(Vector<String> aTerms) {
		int iniLen = 0;
		// calculate the length
		for (String term : aTerms)
			iniLen += term.length();
		if (iniLen == 0) {
			return null;
		}
		StringBuffer buff = new StringBuffer(iniLen);
		// Splits on runs of whitespace and the characters . , : ; < >.
		Pattern pattern = Pattern.compile("[\\s.,:;<>]+", Pattern.MULTILINE);
		HashMap<String, String> items = new HashMap<String, String>();
		for (String term : aTerms) {
			String[] terms = pattern.split(term);
			for (int i = 0; i < terms.length; ++i) {
				String item = terms[i].toLowerCase(Locale.getDefault());
				// eliminate small pieces; like .m or '
				if (item.length() <= 1) {
					terms[i] = null;
					continue;
				}
				// eliminate duplicates , their length is going to be the same
				// (lowercase)
				for (int j = terms.length - 1; j > i; --j) {
					if (item.compareToIgnoreCase(terms[j]) == 0) {
						terms[i] = null;
						break;
					}
				}
				// eliminate items already in
				if (terms[i] != null && items.get(item) == null) {
					if (buff.length() >= MAX_SEARCH_TERMS_LEN) {
						// Leaves only the current input string; each remaining string still
						// reaches this check and stops at its first new word.
						break;
					} else if (buff.length() > 0) {
						buff.append(' ');
					}
					// append and insert
					buff.append(terms[i]);
					items.put(item, item);
				}
			}
		}
		return buff.toString();
	}

	// ==============================================
	// DATABASE METHODS
	// ==================================================================

	@Override
	public void close() {
		super.close();
	}

	@Override
	protected void createTables(Object db) throws Exception {
		// pk is an INTEGER PRIMARY KEY and so aliases the row id; url is NOT NULL UNIQUE, so the
		// schema rejects a second row with the same url.
		String table = String.format(
							"CREATE TABLE IF NOT EXISTS %s  (pk INTEGER PRIMARY KEY, %s)",
							TABLE,
							String.format("%s %s %s,%s %s,%s %s,%s %s", 
									URL,
									"TEXT", "NOT NULL UNIQUE",
									DESCRIPTION,
									"TEXT",
									TITLE,
									"TEXT",
									SEARCH_TERMS,
									"TEXT")
									);
		super.executeSql(db, table);
		String index = String.format(
							"CREATE INDEX IF NOT EXISTS %s ON %s (%s)", "annotationsIndex", TABLE, SEARCH_TERMS + " ASC");
		super.executeSql(db, index);
	}

	@Override
	public boolean dbFileExists() {
		boolean exists = true;
		// An open database is reported as existing without further checks.
		if (!isOpen()) {
			lock();
			exists = super.dbFileExists();
			if (exists) {
				MHDbMetadata metadata;
				Vector<String> names = null;
				try {
					metadata = new MHDbMetadata(
							iOpenHelper.getReadableDatabase());
					names = metadata.tablesNames();
				} catch (Exception e) {
					e.printStackTrace();
					names = null;
				}
				// Any failure reading the metadata leaves names null, which counts as a missing
				// table.
				exists = false;
				if (names != null) {
					for (String item : names) {
						if (item.equalsIgnoreCase(TABLE)) {
							exists = true;
							break;
						}
					}
				}
				// A file without the annotations table is closed and deleted so that it can be
				// created afresh.
				if (!exists) {
					iOpenHelper.close();
					new File(iDbFileName).delete();
				}
			}
			unlock();
		}
		return exists;
	}

	public long deleteRow(String aUrl) throws Exception {
		long rowsAffected = 0;
		String[] values = new String[] { aUrl };
		String where = String.format("%s == ?", URL);

		lock();
		try {
			rowsAffected = delete(TABLE, where, values);
		} finally {
			unlock();
		}
		return rowsAffected;
	}

	public long deleteRowsForBookId(String aBookId) throws Exception {
		long rowsAffected = 0;
		// delete all the rows whose url contains aBookId
		String[] values = new String[] { aBookId };
		// %% in the format becomes a literal %, so this matches urls containing the book id
		// anywhere; for example book "b1" matches ".../b1/page".
		String where = String.format("%s LIKE '%%' || ? || '%%'", URL);
		lock();
		try {
			rowsAffected = delete(TABLE, where, values);
		} finally {
			unlock();
		}
		return rowsAffected;
	}

	public long insertOrUpdateRow(String aUrl, String aTitle,
			String aDescription, Vector<String> aSearchTerms) throws Exception {
		long rowsAffected = 0;
		String search = generateSearchTerms(aSearchTerms);

		// An empty search string removes any existing row for aUrl instead of storing it.
		if (search == null || search.length() == 0) {
			// no search terms left, remove the row
			rowsAffected = deleteRow(aUrl);
		} else {
			// query if there are there with the aUrl already
			String[] values = new String[] { aUrl };
			String query = String.format("select %s from %s where %s",
					"pk", AnnotationsSql.TABLE,
					String.format("%s == ?", URL));
			Cursor cursor = null;
			HashMap<String, String> entry = new HashMap<String, String>();
			lock();
			try {
				// Goes through the overriding rawQuery; its tryLock succeeds because this thread
				// already holds the reentrant lock.
				cursor = super.rawQuery(query, values);
				if (cursor != null) {
					if (!cursor.moveToFirst()) {
						cursor.close();
						cursor = null;
					}
				}

				// pack the values
				entry.put(SEARCH_TERMS, search);
				entry.put(DESCRIPTION, aDescription);

				// Existing rows get only new search terms and a new description; title and url
				// stay as stored.
				if (cursor != null) {
					long pk = cursor
							.getLong(cursor.getColumnIndex("pk"));
					cursor.close();
					rowsAffected = update(AnnotationsSql.TABLE, entry, "pk"
							+ " == ?", new String[] { String.valueOf(pk) });
				} else {
					entry.put(TITLE, aTitle);
					entry.put(URL, aUrl);
					rowsAffected = insert(AnnotationsSql.TABLE, entry);
				}

			} finally {
				unlock();
			}
		}
		return rowsAffected;
	}

	public long insertRow(String aUrl, String aTitle, String aDescription,
			Vector<String> aSearchTerms) throws Exception {
		long rowsAffected = 0;
		String search = generateSearchTerms(aSearchTerms);
		// Without search terms nothing is written and 0 is returned.
		if (search == null || search.length() == 0) {
			rowsAffected = 0;
		} else {
			HashMap<String, String> entry = new HashMap<String, String>();
			// pack the values
			entry.put(SEARCH_TERMS, search);
			entry.put(DESCRIPTION, aDescription);
			entry.put(TITLE, aTitle);
			entry.put(URL, aUrl);
			lock();
			try {
				rowsAffected = insert(AnnotationsSql.TABLE, entry);
			} finally {
				unlock();
			}
		}
		return rowsAffected;
	}

	public void lock() {
		iLock.lock();
	}

	// place locking so it cannot overlap
	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] values, String orderBy) throws Exception {
		// Fails immediately rather than waiting when another thread holds the lock; the lock is
		// released once the cursor is returned, before its rows are read.
		if (!tryLock()) {
			throw new SQLException("Database in use, please try again.");
		}
		try {
			return super.query(table, columns, selection, values, orderBy);
		} finally {
			unlock();
		}
	}

	@Override
	public Cursor rawQuery(String query, String[] params) throws Exception {
		if (!tryLock()) {
			throw new SQLException("Database in use, please try again.");
		}
		try {
			return super.rawQuery(query, params);
		} finally {
			unlock();
		}
	}

	@Override
	public boolean tryLock() {
		return iLock.tryLock();
	}

	@Override
	public void unlock() {
		iLock.unlock();
	}

	/**
	 * Static, so every instance shares one lock regardless of its database file.
	 */
	private static ReentrantLock iLock = null;
}
