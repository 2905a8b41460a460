/*
 * Holds plain data types for a reader app: bookmarks, browsing-history entries, book-list entries,
 * required form fields and HTML style settings. A History keeps its URL percent-decoded along with
 * a CRC32 of it, and lookup finds entries by comparing that checksum. A BookListEntry fills its
 * public fields from a JSON-style map by reflection. It tracks download state through bit flags
 * and progress counters, and subclasses answer the storage and purchase questions. RequiredFields
 * checks form values by regex, and HtmlStyle saves and loads two style strings through
 * SharedPreferences.
 */
package net.pritenia.adaptation.elements;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHBitmapWithText;

public class MHMetadata {

	public static final class Bookmark {
		/**
		 * Field names in alphabetical order; iNote is not among them.
		 */
		public static final String iJsonKeys[] = {
			"iDescription",
			"iTitle",
			"iUrl"
		};
		
		public Bookmark() { super(); }
		public Bookmark(String aUrl, String aTitle, String aDescription) {
			super();
			iUrl = aUrl;
			iTitle = aTitle;
			iDescription = aDescription;
		}
		public String iUrl = null;
		public String iTitle = null;
		public String iDescription = null;
		public String iNote = null;
	}
	
	public static final class UnfoldedSections {
		public UnfoldedSections () { super(); }
		public UnfoldedSections (String aId, String aDisplayStyle) {
			super();
			iId = aId;
			iDisplayStyle = aDisplayStyle;
		}
		public String iId = null;
		public String iDisplayStyle = null;
	}

	public static final class History {
		/**
		 * Keys are sorted alphabetically, so "iUrl" comes last, and iPrivateHUrlIdx depends on
		 * that.
		 */
		public static final String iJsonKeys[] = {
			"iDescription",
			"inScrollY",
			"iTitle",
			"iUnfoldedDivSections",
			"iUrl"
		};
		public static final String iUnfoldedSectionsKeys[] = { 
			"iId",
			"iDisplayStyle" };
		/**
		 * Five keys give index 4, which is the position of "iUrl".
		 */
		public static final int iPrivateHUrlIdx = iJsonKeys.length - 1;
		public History() { 
			super(); 
		}
		public History(String aDescription,
							  int anScrollY,
							  String aTitle,
							  Vector<Object> aUnfoldedDivSections,
							  String aUrl,
							  String aNote ) {
			super();
			iDescription = aDescription;
			inScrollY = anScrollY;
			iTitle = aTitle;
			iUnfoldedDivSections = aUnfoldedDivSections;
			iNote = aNote;
			setUrl(aUrl);
		}
		/**
		 * Keeps the URL percent-decoded and caches a CRC32 of its bytes in the platform charset,
		 * so lookup compares numbers instead of strings. For example, "a%20b" is stored as "a b".
		 * A null URL leaves iUrl null and sets the checksum to 0.
		 */
		public void setUrl(String aUrl) {
			iUrl = aUrl;
			if (iUrl != null) {
				final CRC32 crc = new CRC32();
				iUrl = Uri.decode (iUrl);
				final byte b[] = iUrl.getBytes();
				crc.update(b, 0, b.length);				
				iCrc = crc.getValue();
			} else {
				iCrc = 0l;
			}
		}
		public final String url() {
			return iUrl;
		}

		/**
		 * Search through an @code{History} vector, and return the located index of the one that matches the URL.
		 * @param aHistories vector of @code{History} or derived items that is to be searched
		 * @param aUrl URL string used for seeach
		 * @return the location of @code{History} found, or if not found, size of the vector
		 */
		public static final int lookup(Vector<Object> aHistories, String aUrl) {
			// Matches on the checksum alone, so two different URLs with equal CRC32 values would
			// match. Every element must be a History or a subclass, or the cast throws. When
			// nothing matches it returns size, e.g. 0 for an empty vector, which is also the index
			// to append at.
			final CRC32 crc = new CRC32();
			// Decoded as setUrl decodes the URL it keeps.
			final byte b[] = Uri.decode(aUrl).getBytes();
			crc.update(b, 0, b.length);				
			final long lcrc = crc.getValue();
			for (int i = 0; i < aHistories.size(); i++) {
				final History h = (History)aHistories.elementAt(i);
				if (h.iCrc == lcrc) {
					return i;
				}
			}
			return aHistories.size();			
		}

		/**
		 * @param aSrc this will get copied; its title, url, etc. will be retained, unfolded boxes will be cloned
		 */
		public History(History aSrc) {
			super();
			iDescription = aSrc.iDescription;
			inScrollY = aSrc.inScrollY;
			iTitle = aSrc.iTitle;
			// Vector.clone is shallow: the copy gets its own vector, but the section objects in it
			// are shared with the source.
			iUnfoldedDivSections = (aSrc.iUnfoldedDivSections != null)
					? (Vector<Object>)aSrc.iUnfoldedDivSections.clone()
					: null;
			iUrl = aSrc.iUrl;
			iCrc = aSrc.iCrc;
			iNote = aSrc.iNote;
		}
				
		public long iCrc = 0;
		public String iDescription = null;
		public int inScrollY = 1;
		public String iTitle = null;
		public Vector<Object> iUnfoldedDivSections = null;
		/**
		 * Private so that only setUrl changes it, which keeps iCrc in step; the copy constructor
		 * copies both together.
		 */
		private String iUrl = null;
		public String iNote = null;
	}

	public static abstract class BookListEntry {
		protected BookListEntry() {
			super();
		}
		protected BookListEntry(String aLongBookID) {
			super();
			bookID = aLongBookID;
		}
		/**
		 * initFrom runs after bookID is set, so a "bookID" entry in the map overrides the
		 * argument.
		 */
		protected BookListEntry(String aLongBookID, Map<String, Object> aBookMap) {
			this(aLongBookID);
			initFrom(aBookMap);
		}
		
		public static final String BOOK_ID_KEY = "bookID";
		public static final String BOOK_SHORTNAME_KEY = "nameShort";
		public static final String BOOK_LONGNAME_KEY = "nameLong";
		public static final String BOOK_DESCRIPTION_KEY = "description";

		final static String BOOK_COPYRIGHT_KEY = "copyright";
		final static String BOOK_EXPIRESAT_KEY = "expiresAt";
		final static String BOOK_APPSTOREURL_KEY = "appStoreURL";
		final static String BOOK_PACKAGEFILESIZE_KEY = "bookPackageFilesize";
		final static String BOOK_FILESIZE_KEY = "fileSize";
		final static String BOOK_CONFIGURATIONFLAGS_KEY = "configurationFlags";
		
		public String bookID = null;
		public String nameShort = null;
		public String nameLong = null;
		public String description = null;
		public String copyright = null;
		public Date expiresAt = null;
		public String appStoreURL = null;
		public String bookPackageFilesize = null;
		public int fileSize = -1;
		public int configurationFlags = 0;
		
		public String iLocalisedPrice = null;
		
		public String iNewBookID = null;
		
		/**
		 * @see configurationFlags and {@code CONFIGURATIONFLAG_* }
		 */
		public static final int CONFIGURATIONFLAG_CHECK4UPDATE = 0x1;
		/**
		 * @see configurationFlags and {@code CONFIGURATIONFLAG_* }
		 */
		public static final int CONFIGURATIONFLAG_BOOKINASSETSNEEDS2BEPAID4 = 0x2;


		/**
		 * raw icon image data, if available
		 */
		public byte[] iImage = null;
		/**
		 * cached name of the icon file
		 */
		public String iIconFile = null;
		
		/**
		 * names of the public fields filled in by {@code initFrom}
		 */
		public static final String[] iJsonKeys = {
			BOOK_ID_KEY,
			BOOK_SHORTNAME_KEY,
			BOOK_LONGNAME_KEY,
			BOOK_DESCRIPTION_KEY,
			BOOK_COPYRIGHT_KEY,
			BOOK_EXPIRESAT_KEY,
			BOOK_APPSTOREURL_KEY,
			BOOK_PACKAGEFILESIZE_KEY,
			BOOK_FILESIZE_KEY,
			BOOK_CONFIGURATIONFLAGS_KEY
		};		
		
		/**
		 * Accepts either a server date string, parsed by MHUtils.MHDate.parseFromServer, or a
		 * Date; a missing key or any other type leaves expiresAt unchanged.
		 */
		public void setExpirationDateFrom(Map<String, Object> aBookMap, String aKey) {
			final Object val = aBookMap.get(aKey);
			if (val != null) {
				if (val instanceof String) 
					expiresAt =  MHUtils.MHDate.parseFromServer( (String)val );
				else if (val instanceof Date) 
					expiresAt =  (Date)val;
			}			
		}
		
		/**
		 * Each key is looked up as a public field of the same name on the runtime class, so the
		 * keys must match public field names. Date fields also accept strings, which are parsed.
		 * Any exception, such as getField finding no field or Field.set rejecting a value's type
		 * (a String "123" for the int fileSize, while an Integer unboxes), is logged; that field
		 * keeps its value and the loop continues with the next key.
		 */
		public void initFrom(Map<String, Object> aBookMap) {
			if (aBookMap != null) {
				for (String key : iJsonKeys) {
					final Object val = aBookMap.get(key);
					if (val != null) {
						try {
							final Field 
								f = this.getClass().getField(key);
							if (f.getType().equals(Date.class)) {
								if (val instanceof String)
									f.set(this, MHUtils.MHDate.parseFromServer(val.toString()) );
								else
									f.set(this, val);
								
							} else
								f.set(this, val);
						} catch (Exception iex) {
							// only logged
							MHUtils.MHLog.i(getClass().getSimpleName(), iex.getLocalizedMessage());
						}
					}
				}
			}
		}

		public Drawable getIcon() {
			// Recomputes and caches the icon path on every call. It clears the cache when opening
			// or decoding throws, so getDrawable will not try that path directly; in that case the
			// result is null.
			String iconFile = iIconFile = MHUrlBuilder.getBookFullIconName(shortBookId());
			Drawable btm = null;
			FileInputStream fileInput = null;
			try {
				fileInput = new FileInputStream(iconFile);
			    btm = new MHBitmapWithText(fileInput, null); 
			} catch (Exception ex) {
			    ex.printStackTrace();
			    iIconFile = null;
			} finally {
				MHUtils.closeNignoreException(fileInput);
			}
			return btm;
		}
		
		/**
		 * builds the book's drawable from the image data, the icon file or the placeholder
		 * @param bWithText whether the short name is drawn onto the placeholder
		 */
		public Drawable getDrawable(boolean bWithText) {
			InputStream fileInput = null;
			Drawable btm = null;
			try {
				String bookName = null;
				// Sources are tried in order: the raw image bytes, the cached icon file, a fresh
				// getIcon, and finally the placeholder resource, which carries the short name as
				// text when bWithText is set.
				if (iImage != null) 
					fileInput = new ByteArrayInputStream(iImage);
				else if (iIconFile != null) 
					fileInput = new FileInputStream(iIconFile);
				else {
					btm = getIcon ();
					if (btm == null) {
						fileInput = MHSystem.MHResources.openInputStream(R.drawable.book_placeholder);
						if (bWithText)
							bookName = nameShortSafe();
					}					
				}
				// btm is still null here on the image-bytes, icon-file and placeholder paths. Any
				// exception along the way makes the method return null.
				if (btm == null)
					btm = new MHBitmapWithText(fileInput, bookName);
			} catch (Exception ex) {
			    ex.printStackTrace();
			} finally {
				MHUtils.closeNignoreException(fileInput);
			}
			return btm;
		}

		/**
		 * Example: "com.pritenia.books.foo_bar" gives "foo bar". A null bookID throws.
		 */
		public String nameShortSafe() {
			return (nameShort != null) ? nameShort : shortBookId().replaceAll("_", " ");
		}

		/**
		 * Appends "bookID=<id>" to MHConstants.BookInfoPageForBookID with the ID as is, e.g. ID x
		 * gives that constant followed by "bookID=x".
		 */
		public String infoURL() {
			return new StringBuilder(String.valueOf(MHConstants.BookInfoPageForBookID))
					.append(String.format("%s=%s", BOOK_ID_KEY, bookID))
					.toString();
		}
		


		/**
		 * @return the book ID without the common prefix
		 */
		public String shortBookId() {
			// The regex is anchored and escapes the dots, so only a leading "com.pritenia.books."
			// is removed.
			return bookID.replaceAll("^com\\.pritenia\\.books\\.", "");
		}

		/**
		 * Depends only on what the subclass's getInfoDictionary returns.
		 */
		public boolean isInstalled() {
			return getInfoDictionary() != null;
		}

		/**
		 * @param bookMap latest subscribed books list
		 * @return true if already subscribed
		 */
		public boolean isSubscribedForIn(Map<String, Object> bookMap) {
			// The keys are full book IDs; a key mapped to null counts as not subscribed.
			return ( bookMap != null
					&& bookMap.get(bookID) != null );
		}
		
		public abstract void remove();
		
		/**
		 * @return if a launcher exists for this book
		 */
		public boolean drcLauncher4BookExists() {
			return false;
		}

		public abstract boolean isSubscribedFor();
		public abstract boolean isAlreadyBought();
		public abstract boolean isInFixedListInAssets();
		public abstract boolean isInFixedListInAssets4Free();
		public abstract boolean existsLocally();
		public abstract boolean newRevisionAvailable();
		public abstract boolean isCurrentBook();
		public abstract Map<String, Object> getInfoDictionary();
		
		/**
		 * Checks the purchase first, so isSubscribedFor is only consulted when the book is not
		 * already bought.
		 */
		public boolean is2Download4Free() {
			return (isAlreadyBought() || isSubscribedFor());
		}

		/**
		 * True when either a worker object is attached or the BOOK_IS_DOWNLOADING bit is set.
		 */
		public boolean downloading() {
			return ((iDownloadWorker != null) || (0 != (iFlags & BOOK_IS_DOWNLOADING)));
		}
		public boolean installing() {
			return ( 0 != (iFlags & INSTALLATION_IN_PROGRESS));
		}
		
		@Override
		public boolean equals(Object object) {
			// Equal when it is the same instance, or the other object is an instance of this
			// entry's runtime class with an equal bookID; hashCode uses bookID alone to stay
			// consistent.
			return super.equals(object) 
				|| (  (this.getClass().isInstance(object))
					&& ((BookListEntry)object).bookID.equals(this.bookID) );
		}
		
		@Override
		public int hashCode() {
			return (bookID != null) ? bookID.hashCode() : 0;
		}

		/**
		 * Each constant is a distinct single bit of iFlags, so states combine with | and are
		 * tested with &.
		 */
		public static final int BOOK_UPDATE_AUTODOWNLOAD = 0x8000,
								  BOOK_IS_DOWNLOADING = 0x4000,
								  BOOK_IN_LOCALLIST = 0x2000,
								  CROSS_SEARCH_ON = 0x100,
								  QUEUED_DOWNLOAD = 0x200,
								  NEW_REVISION_AVAILABLE = 0x400,
								  UPDATE_AVAILABLE = 0x800,
								  UPDATE_IN_PROGRESS = 0x1000,
								  INSTALLATION_IN_PROGRESS = 0x0040,
								  STOP_DOWNLOAD_REQUESTED = 0x0002,
								  ADD_LENGTH_REQUESTED = 0x0008,
								  START_DOWNLOAD_REQUESTED = 0x0004,
								  REPAIR_ATTEMPT_REQUEST = 0x0020,
								  ABORT_REQUEST = 0x0080,
								  ZIP_EXISTS = 0x0010,
								  PROGRESS_SET = 0x0001;
		
		/**
		 * For example, 50 of 100 counts as partial, while 0 of 100 and 100 of 100 do not.
		 */
		public boolean partiallyDownloaded() {
			return ( ( iDownloadLength > iDownloadProgress )
				&& (  iDownloadProgress > 0 ));
		}
		
		/**
		 * A positive fileSize wins; otherwise bookPackageFilesize is parsed. A null or non-numeric
		 * string throws, which is swallowed, so the result is 0.
		 */
		public int bookSize() {
			int s = 0;
			try {
				s = (fileSize > 0) 
					? fileSize 
					: Integer.valueOf(bookPackageFilesize);
			} catch (Exception nfe) {
			}
			return s;
		}
		
		/**
		 * sets download length and progress from the complete or partially downloaded book file;
		 * the configured size is used as length estimate for a partial download
		 */
		public void setFileLengthNProgress () {
			{
				// A complete book file sets both length and progress to its size and sets
				// ZIP_EXISTS.
				final String bookZip = MHUrlBuilder.getBookFullFileName(shortBookId());
				final File f = new File(bookZip);
				if (f.exists()) {
					iDownloadLength = iDownloadProgress = f.length();
					iFlags |= ZIP_EXISTS;
				} else {
					boolean fileWithBookSizeEstimateExists = false;
					final String partiallyDwnldAssetFileName = MHUrlBuilder.getPartiallyDownloadedBookFullFileName(shortBookId());
					final File pdaf = new File(partiallyDwnldAssetFileName);
					if (pdaf.exists()) {
						fileWithBookSizeEstimateExists = true;
						iDownloadProgress = pdaf.length();
					}
					if (fileWithBookSizeEstimateExists) {
						iDownloadLength = bookSize();
						// Without a positive configured size, the length is estimated as twice the
						// progress, e.g. 300 downloaded bytes give 600, so a non-empty partial
						// file still reads as partially downloaded.
						if (iDownloadLength <= 0)
							iDownloadLength = iDownloadProgress*2;
					} else {
						// With neither file present, both counters are 0 and partiallyDownloaded
						// is false.
						iDownloadLength = 0;
						iDownloadProgress = 0;
					}
					iFlags &= ~ZIP_EXISTS;
				}
			}			
		}
		
		public Object iDownloadWorker = null;
		/**
		 * Volatile so that a write from one thread is visible to reads from other threads.
		 */
		public volatile int iFlags = 0;
		public String iTransactionReceipt = null;
		public String iTransactionIdentifier = null;

		public String iEncodedJSON = null;

		public long iDownloadProgress = 0;
		public long iDownloadLength = 0;

	}
	
	/**
	 * Maps a field number to its FieldInfo; a number with no entry passes meetsConditions, and
	 * put2JSONMap ignores it.
	 */
	public static final class RequiredFields extends HashMap<Integer, RequiredFields.FieldInfo> {
		/**
		 * allows the user to skip when the fields are left blank
		 */
		public boolean ibAllowsSkipWhenFieldsBlank = false;
		
		public static class FieldInfo { 
			public interface FieldInfoIntf {
				boolean meetsConditions(FieldInfo aThis);
			}
			public FieldInfo(String aRegEx, String aJSONId) { this(aRegEx, aJSONId, null); }
			public FieldInfo(String aRegEx, String aJSONId, FieldInfoIntf aIntf) { super(); iRegEx = aRegEx; iJSONId = aJSONId; iIntf = aIntf; }
			public String iRegEx = null; 
			public String iJSONId = null;
			private FieldInfoIntf iIntf = null;
			public final String getValue() { return iValue; }
			public final void setValue(String aValue) { iValue = aValue; }
			private String iValue = null;
			/**
			 * A null regex always passes. An empty regex requires a non-empty value. Otherwise the
			 * whole value must match, e.g. "\\d+" accepts "42" but rejects "4a". Unless the regex
			 * is null, the value must be set first, or this throws.
			 */
			public final boolean meets() { 
				return  (iRegEx == null)
						||
						( ( iRegEx.length() == 0 )
							? (iValue.length() > 0 )
							: iValue.matches(iRegEx)
						);
			}
			public final boolean meetsConditions() {
				// A supplied condition replaces the regex check completely; it receives this
				// FieldInfo.
				return (iIntf != null) ? iIntf.meetsConditions(this) : meets();
			}
			/**
			 * Writes the value under the JSON id, and only when one is set.
			 */
			public final void put2JSONMap(int aField, Object aValue, Map<String, Object> map) {
				if (iJSONId != null)
					map.put(iJSONId, aValue);				
			}	
			public final Object get4mJSONMap(int aField, Map<String, Object> map) {
				return (iJSONId != null)
						? map.get(iJSONId)
						: null;				
			}
		}
		
		public boolean meetsConditions(int fld) {
			final FieldInfo fi = get(fld);
			return (fi == null) ? true : fi.meetsConditions();
		}		
		public void put2JSONMap(int fld, Object aValue, Map<String, Object> map) {
			final FieldInfo fi = get(fld);
			if (fi != null)
				fi.put2JSONMap(fld, aValue, map);
		}		
	}
	
	public static class HtmlStyle {
		public static final String DEFAULT_FONT_SIZE = "medium";
		public static final String DEFAULT_PAGE_STYLE = "iphone";
		
		public static final String MEDIUM_FONT_SIZE = DEFAULT_FONT_SIZE;
		public static final String PRITENIA_PAGE_STYLE = DEFAULT_PAGE_STYLE;
		
		public static final String PREFERENCES_SETTINGS = "settings";
		public static final String PREFERENCE_FONT_SIZE = "font_size";
		public static final String PREFERENCE_PAGE_STYLE = "page_style";
		
		public static final String SMALL_FONT_SIZE = "small";
		public static final String LARGE_FONT_SIZE = "large";
		public static final String NORMAL_PAGE_STYLE = "normal";
		
		public String iFontSize = DEFAULT_FONT_SIZE;
		public String iPageStyle = DEFAULT_PAGE_STYLE;
		
		/**
		 * Mode 0 is Context.MODE_PRIVATE. commit writes synchronously and returns whether the
		 * write succeeded, a result this code ignores.
		 */
		public void save() {
			final SharedPreferences 
				preferences = MHSystem.getContext().getSharedPreferences(PREFERENCES_SETTINGS, 0);
			final SharedPreferences.Editor e = 
				preferences.edit();
			e.putString(PREFERENCE_FONT_SIZE, iFontSize);
			e.putString(PREFERENCE_PAGE_STYLE, iPageStyle);
			e.commit();
		}
		
		public void load() {
			final SharedPreferences 
				preferences = MHSystem.getContext().getSharedPreferences(PREFERENCES_SETTINGS, 0);
			// The current values serve as defaults, so keys that were never saved keep the
			// in-memory values, initially "medium" and "iphone".
			iFontSize = preferences.getString(PREFERENCE_FONT_SIZE, iFontSize);
			iPageStyle = preferences.getString(PREFERENCE_PAGE_STYLE, iPageStyle);
		}
	}
}
