package net.pritenia.adaptation.ccal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * An SQLite database in a file of its own. The subclass makes iOpenHelper after the constructor;
 * the database is opened on first use, and a new file gets its tables from createTables.
 * Rows are read and written through the helper, so they need no open() first.
 */
public abstract class MHSqlDb {
	protected String iDbFileName;
	protected OpenHelper iOpenHelper = null;
	protected int iNumberOfTables = 0;
	private boolean iOpen = false;

	protected MHSqlDb(String aFullPath) {
		iDbFileName = aFullPath;
	}

	public class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(String aName, int aVersion) {
			super(MHSystem.getContext(), aName, null, aVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase aDb) {
			try {
				createTables(aDb);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase aDb, int aOld, int aNew) {
		}

		@Override
		public void onDowngrade(SQLiteDatabase aDb, int aOld, int aNew) {
		}
	}

	/**
	 * A cursor whose columns are read by name; for cross search it also names its book.
	 */
	public static class MHCursor extends CursorWrapper {
		public MHMetadata.BookListEntry iBookEntry;

		public MHCursor(Cursor aCursor) {
			this(aCursor, null);
		}

		public MHCursor(Cursor aCursor, MHMetadata.BookListEntry aBookEntry) {
			super(aCursor);
			iBookEntry = aBookEntry;
		}

		public String getString(String aColumnName) {
			return getString(getColumnIndexOrThrow(aColumnName));
		}
	}

	protected abstract void createTables(Object aDb) throws Exception;

	protected void executeSql(Object aDb, String aSql) throws Exception {
		((SQLiteDatabase) aDb).execSQL(aSql);
	}

	public boolean open() {
		iOpenHelper.getReadableDatabase();
		iOpen = true;
		return true;
	}

	public boolean isOpen() {
		return iOpen;
	}

	/** Closes the file, so that the next use reads it anew. */
	public void close() {
		iOpen = false;
		if (iOpenHelper != null)
			iOpenHelper.close();
	}

	public boolean dbFileExists() {
		return new File(iDbFileName).exists();
	}

	public String getDbFilename() {
		return iDbFileName;
	}

	public int numberOfTables() {
		return iNumberOfTables;
	}

	protected SQLiteDatabase getReadableDatabase() {
		return iOpenHelper.getReadableDatabase();
	}

	public Cursor query(String aTable, String[] aColumns, String aSelection, String[] aSelectionArgs, String aOrderBy)
			throws Exception {
		return getReadableDatabase().query(aTable, aColumns, aSelection, aSelectionArgs, null, null, aOrderBy);
	}

	public Cursor rawQuery(String aSql, String[] aSelectionArgs) throws Exception {
		return getReadableDatabase().rawQuery(aSql, aSelectionArgs);
	}

	public long insert(String aTable, HashMap<String, String> aValues) {
		return iOpenHelper.getWritableDatabase().insert(aTable, null, values(aValues));
	}

	public long update(String aTable, HashMap<String, String> aValues, String aWhere, String[] aWhereArgs) {
		return iOpenHelper.getWritableDatabase().update(aTable, values(aValues), aWhere, aWhereArgs);
	}

	public long delete(String aTable, String aWhere, String[] aWhereArgs) {
		return iOpenHelper.getWritableDatabase().delete(aTable, aWhere, aWhereArgs);
	}

	public boolean tryLock() {
		return true;
	}

	public void unlock() {
	}

	private static ContentValues values(Map<String, String> aValues) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> e : aValues.entrySet())
			cv.put(e.getKey(), e.getValue());
		return cv;
	}
}
