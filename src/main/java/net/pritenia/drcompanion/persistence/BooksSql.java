/*
 * Keeps one instance per book ID in a static cache, each wrapping that book's search database
 * file. open() reads the file's table list and records up to six tables whose names start with
 * "book" in TABLES. constructDisplayQueryFor() and getDisplayTitleFor() then address those tables
 * by index. A per-instance ReentrantLock is shared by open, close, query and rawQuery. Each of
 * these uses tryLock, so while another thread holds the database, open and close do nothing and
 * queries fail at once. destroyFor() is the one path that blocks until the lock is free.
 */
package net.pritenia.drcompanion.persistence;

import android.database.Cursor;
import android.database.SQLException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.pritenia.adaptation.ccal.MHDbMetadata;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.uial.MHWidget;

public class BooksSql extends MHSqlDb
{
	public static final String						DATABASE_NAME				= "searchDB.sql";
	private static final int						DATABASE_VERSION			= 1;
	public static final String						TABLE_NAME					= "column_name";
	public static final String						TITLE						= "title";
	public static final String						DESCRIPTION					= "description";
	public static final String						URL							= "url";
	public static final String						DISPLAY_NAME				= "display_name";
	public static final String						SEARCH_TERMS				= "searchTerms";
	
	public static final String						SEARCH_TABLES_TABLENAME		= "search_db_column_names";
	public static final String						TABLE_PREFIX				= "book";
	/**
	 * Aliases the primary key as _id, the column name Android's CursorAdapter expects, followed by
	 * the title, description and URL columns.
	 */
	private static final String						SELECT_COLUMNS				= String.format("pk AS _id, %s, %s, %s", TITLE, DESCRIPTION, URL);
	
	/**
	 * Six slots filled by open(): matching table names first, then "" for the unused slots, so a
	 * slot is never null.
	 */
	public String									TABLES[]					= {"", "", "", "", "", ""};
	/**
	 * Keyed by book ID; getOrCreateSqlFor() creates and inserts entries while holding this map's
	 * monitor, so each ID gets one instance.
	 */
	private static HashMap<String, BooksSql>		iBooksSqls					= new HashMap<String, BooksSql>();
	private ReentrantLock							iLock						= null;
	public static final String						[]DISPLAY_COLS				= {BooksSql.TITLE, BooksSql.DESCRIPTION};
	
	private BooksSql(String bookID)
	{
		// The database path is derived from the book ID and DATABASE_NAME; the helper below is
		// built from the iDbFileName that the superclass sets from it.
		super(MHUrlBuilder.getBooksSearchDbFullName(bookID, DATABASE_NAME));
		iLock = new ReentrantLock();
		iOpenHelper = new OpenHelper(iDbFileName, DATABASE_VERSION);
	}
	
	/**
	 * Closes every cached instance except the one LocalBooks currently uses, then empties the
	 * cache. That instance stays open but is no longer reachable through this map.
	 */
	public static void destroy()
	{
		synchronized (iBooksSqls)
		{
			for (Map.Entry<String, BooksSql> entry : iBooksSqls.entrySet())
			{
				BooksSql value = entry.getValue();
				if (value != LocalBooks.iLocalBooks.getBooksSql())
					value.close();
			}
			iBooksSqls.clear();
		}
	}
	
	/**
	 * Removes the entry from the cache first, so a lookup made during the close creates a fresh
	 * instance.
	 */
	public static void destroyFor(String aBookId)
	{
		BooksSql entry;
		synchronized (iBooksSqls)
		{				
			entry = iBooksSqls.remove(aBookId);
		}
		// Waits, outside the cache lock, for the thread that holds the database, so close() does
		// not skip it.
		if (entry != null)
		{
			entry.lock();
			entry.close();
			entry.unlock();
		}			
	}
	
	/**
	 * Returns null for a null ID, and also when open() reports no book tables or cannot take the
	 * lock.
	 */
	public static BooksSql getNOpenSqlFor(String aBookId)
	{
		BooksSql sql = getOrCreateSqlFor(aBookId);
		if (sql == null || sql.open())
			return sql;
		return null;
	}
	
	public static BooksSql getOrCreateSqlFor(String aBookId)
	{
		BooksSql sql = null;
		synchronized (iBooksSqls)
		{		
			if (aBookId != null)
			{
				sql = iBooksSqls.get(aBookId);
				if (sql == null)
				{
					sql = new BooksSql(aBookId);
					iBooksSqls.put(aBookId, sql);
				}
			}
		}	
		return sql;
	}
	
	/**
	 * Unlike getNOpenSqlFor(), returns the instance even if open() fails.
	 */
	public static BooksSql getOrOpenSqlFor(String aBookId)
	{
		BooksSql sql = getOrCreateSqlFor(aBookId);
		if (sql != null)
			sql.open();
		return sql;
	}

	public static BooksSql getSqlFor(String aBookId)
	{
		BooksSql sql = null;		
		if (iBooksSqls != null)
			sql = iBooksSqls.get(aBookId);
		return sql;
	}
	
	/**
	 * Closes only if the lock is free; while another thread holds it, the call returns without
	 * closing.
	 */
	@Override
	public void close()
	{
		if (tryLock()) 
		{
			super.close();
			unlock();
		}
	}
	
	@Override
	protected void createTables(Object aArgs) throws Exception
	{
	}
	
	/**
	 * 
	 * @param aTableIx
	 * @param aConstraintValues
	 * @return sql command
	 */
	public String constructDisplayQueryFor(int aTableIx, String []aConstraintValues)
	{
		String query;
		String substituteToAvoidError = null;
		// Only the first constraint value is read; a non-empty value filters titles, and anything
		// else gives an unfiltered query.
		if (aConstraintValues != null)
			substituteToAvoidError = aConstraintValues[0];
		if (substituteToAvoidError != null && substituteToAvoidError.length() > 0) 
		{
			// After formatting, %% becomes %, and the value is bound to ?. With TABLES[0] =
			// "bookIntro" and the value "heart", the query is "select pk AS _id, title,
			// description, url from bookIntro where title LIKE '%' || ? || '%'".
			String where = String.format("%s LIKE '%%' || ? || '%%'", TITLE);
			query = String.format("select %s from %s where %s", SELECT_COLUMNS, TABLES[aTableIx], where);
		}
		else
		{
			// Blanks the caller's first argument, which does not match any ? in the unfiltered
			// query.
			if (aConstraintValues != null)
				aConstraintValues[0] = null;
			query = String.format("select %s from %s", SELECT_COLUMNS, TABLES[aTableIx]);
		}
		return query;
	}
	
	/**
	 * Resets the table count even when close() was skipped because the lock was held.
	 */
	public void free()
	{
		close();
		iNumberOfTables = 0;
	}
	
	/**
	 * Strips the "book" prefix: "bookIntro" gives "Intro". Indexes of 6 or more give null, and
	 * unused slots give "".
	 */
	public String getDisplayTitleFor(int aTableIx)
	{
		String title = null;
		if (aTableIx < TABLES.length)
		{
			title = TABLES[aTableIx]; 
			if (title.startsWith(TABLE_PREFIX))
				title = title.substring(TABLE_PREFIX.length());
		}
		return title;
	}

	public void lock()
	{
		iLock.lock();
	}
	
	@Override
	public boolean open()
	{
		if (isOpen() == false) 
		{
			// Reset before the lock attempt, so if another thread holds the lock this call returns
			// false.
			iNumberOfTables = 0;
			if(tryLock()) 
			{				
				try 
				{
			        // read metadata
					MHDbMetadata md = new MHDbMetadata(getReadableDatabase());
					int i = 0;
					for (String tName: md.tablesNames())
					{
						// Tables not starting with "book" are skipped without using a slot; once
						// all six slots are taken, further names are ignored.
						if (i < TABLES.length && tName.startsWith(TABLE_PREFIX))				
							TABLES[i++] = tName;
					}
					iNumberOfTables = i;
					// Clears slots left over from an earlier open that found more tables.
					while (i < TABLES.length)
						TABLES[i++]=""; 
					super.open();
				}
				catch (Exception anE) 
				{
					MHWidget.MHBubble.showText(anE.getLocalizedMessage());
				}
				
				unlock();
			}
		}
		// Success means at least one book table was found, not merely that the file opened.
		return iNumberOfTables > 0;
	}
	
	/**
	 * Fails fast with SQLException instead of waiting for the lock. The lock covers only the call
	 * itself, not later use of the returned cursor.
	 */
	@Override
	public Cursor query(String aTable, String[] aColumns, String aSelection, String[] aSelectionArgs, String aDistinct) throws Exception
	{
        if (tryLock() == false)
            throw new SQLException("Database in use, please try again.");
		try
        {
            return super.query(aTable, aColumns, aSelection, aSelectionArgs, aDistinct);
        }
		finally
		{
			unlock();
		}
	}

	@Override
	public Cursor rawQuery(String aSql, String[] aSelectionArgs) throws Exception
	{
        if (tryLock() == false)
            throw new SQLException("Database in use, please try again.");
		try
        {
            return super.rawQuery(aSql, aSelectionArgs);
        }
		finally
		{
			unlock();
		}
	}
	
	public boolean tryLock()
	{
		return iLock.tryLock();
	}

	public void unlock()
	{
		iLock.unlock();
	}
}
