package net.pritenia.adaptation.ccal;

import java.util.Vector;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The names of a database's tables, in the order they were made.
 */
public class MHDbMetadata {
	private final SQLiteDatabase iDb;

	public MHDbMetadata(SQLiteDatabase aDb) {
		iDb = aDb;
	}

	public Vector<String> tablesNames() {
		Vector<String> names = new Vector<String>();
		Cursor c = iDb.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY rowid", new String[] { "table" });
		try {
			while (c.moveToNext())
				names.add(c.getString(0));
		} finally {
			c.close();
		}
		return names;
	}
}
