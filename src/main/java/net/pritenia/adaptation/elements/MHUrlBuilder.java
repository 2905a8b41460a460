/*
 * Builds file paths and URLs for books kept as zip archives and unpacked into a private directory,
 * and converts between book IDs, file names and page URLs. Every book path comes from the private
 * directory, fetched once from MHSystem, plus "com.pritenia.books." and the ID. An instance holds
 * the ID of the book being viewed and a saved anchor. parseAndRemoveAnchorStringFromURLString
 * stores a URL's fragment, and jsJumpToSavedAnchor turns it into JavaScript and clears it, so each
 * saved anchor is used at most once. The instance path methods expect isCurrentBookID to be set
 * first.
 */
package net.pritenia.adaptation.elements;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.sal.MHSystem;

public class MHUrlBuilder {
	public static final String iNotFound = "html/not_found.html";
	public static final String iHelp  = "html/help.html";
	/**
	 * These are relative names under the private directory, joined with a trailing '/' by
	 * downloadedBooksPath and booksCachePath.
	 */
	static final String iBooksDownloaded = "dwnl";
	static final String iBooksCache = "cache";
	public static final String iNoBooks = "html/no_books.html";
	public static final String iBookError = "html/book_error.html";
	public static final String iBookKeyMissing = "html/key_missing.html";
	public static final String iBookLoading = "html/loading.html";
	public static final String iHtmlDir = "html";
	public static final String iBookIndex = "index.html";
	public static final String iToolNotFound = "html/tool_not_found";
	
	final public boolean anyBookSelected() {
		return isCurrentBookID != null;
	}
	/**
	 * This is set once at class load. The concatenations below add no separator after it, so it
	 * must end with one.
	 */
	private static String isPrivateDir = MHSystem.initiatePrivateFileDir();
	
    /**
     * This is compiled on the first call to bookIDFromUrl and reused after that.
     */
    private static Pattern iBookIDRegexPattern = null;

	
	/**
	 * Book ID currently viewed
	 */
	public String isCurrentBookID = null; 
	
	/**
	 * String containing book ID for book in resources
	 */
	public String  isBookInResourcesID = null;

	/**
	 * This holds '#' followed by the fragment, as stored by
	 * parseAndRemoveAnchorStringFromURLString.
	 */
	private String isSavedAnchor = null;
	
	public void setSavedAnchor(String aUrl) { isSavedAnchor = aUrl;}
	public String getSavedAnchor() { return isSavedAnchor;}
	public String jsJumpToSavedAnchor() {
		String jsCommand;
		// At least two characters are needed so that something is left after the leading '#' is
		// dropped. For example, "#intro" gives changeStateForAnchorLink('intro') plus a scroll,
		// and "#sec/" gives the regex form with "sec".
		if (isSavedAnchor != null && isSavedAnchor.length() >= 2) {
			MHUtils.MHLog.i(getClass().getSimpleName(), "jumpToSavedAnchor: " + isSavedAnchor);
			String a = isSavedAnchor.substring(1);
			if (a.charAt(a.length()-1) == '/') {//the anchor ends with /, so it is a regular expression rather than direct id
				a = a.substring(0, a.length()-1);
				jsCommand = "scrollToFirstElementWithIdMatchingRegex('" + a + "')";
			} else {
				jsCommand = "changeStateForAnchorLink('" + a + "');window.scrollTo(0, document.getElementById('"+a+"').offsetTop)";
			}
			// The anchor is cleared on both branches, so a second call returns null until a new
			// anchor is saved.
			isSavedAnchor = null;
		} else {
			jsCommand = null;
			isSavedAnchor = null;
		}

		return jsCommand;
	}

	/* Static methods section */
	public static String getExtension(String aName) {
		String ext = null;
		// The dot only counts if it comes after the last '/'. So "a/b.html" gives ".html", while
		// "dir.v2/file" gives null rather than ".v2/file".
		int n = aName.lastIndexOf('/');
		int dot = aName.lastIndexOf('.');
		if (dot > n)
			ext = aName.substring(dot);
		
		return ext;
	}
	
	public static String stripExtension(String aName) {
		String str = aName;
		int n = aName.lastIndexOf('/');
		int dot = aName.lastIndexOf('.');
		// The same last-slash rule as getExtension applies: a name without an extension comes back
		// unchanged.
		if (dot > n)
			str = aName.substring(0, dot);
		return str;
	}
	
	public static boolean isPageFromResources(String aURLString) {
		return aURLString != null && aURLString.length() > 0 && aURLString.startsWith("file:///android_asset/");
	}

	public static boolean isHomePage(String aUrl) {
		int idx;
		String iHome;
		iHome = "index.html";
		// The fragment is removed before the suffix test, so "book/index.html#top" still counts as
		// the home page.
		idx = aUrl.lastIndexOf('#');
		if (idx != -1)
			aUrl = aUrl.substring(0, idx);
		boolean home = aUrl.endsWith(iHome);
		return home;
	}

	public static String applicationDocumentsDirectory() {
		return isPrivateDir;
	}
	
	public static String getPersistentStoreDirPath() {
		// For example, this gives "<private dir>etc/".
		return  isPrivateDir + "etc" + '/';
	}
	
	public static String getMediaStoreDirPathFromUrl(String aUrl) {
		String page = MHUtils.MHUrl.getPath(aUrl);
		page = stripExtension(MHUtils.MHUrl.stripSchema(page));
		// The result is the page's path with its schema and extension dropped, followed by
		// "/media".
		String basePath = page + String.format("/%s", "media");
		return basePath;
	}
	
	/**
	 * Returns the directory books are unpacked into
	 */
	public static String getUnpackDirFor(String aBookId) {
	    // The book ID is ignored; all books share one unpack directory and are told apart by their
	    // "com.pritenia.books." folder name.
	    return isPrivateDir;
	}


	public static String getRootUnpackDir() {
	    return isPrivateDir;
	}

	public static String downloadedBooksPath() {
		// For example, this gives "<private dir>dwnl/", where book archives and ".zpart" partial
		// downloads are placed.
		String dir = applicationDocumentsDirectory() + downloadedBooksDirName() + "/";
		return dir;
	}
	
	public static String updateBooksPath() {
		String dir = downloadedBooksPath();
		return dir;
	}
	public static String booksCachePath() {
		return applicationDocumentsDirectory() + iBooksCache + "/";
	}

	public static String downloadedBooksDirName() {
		return iBooksDownloaded;
	}
	
	public String currentlyViewedBookFolderPath() {
		// If no book is selected, string concatenation yields a folder named
		// "com.pritenia.books.null/".
		return  getFolderPathFor(isCurrentBookID);
	}
	
	public static String getFolderPathFor(String aBookId) {
		// For example, ID "abc_revision_2_1" gives "<private
		// dir>com.pritenia.books.abc_revision_2_1/".
		return getUnpackDirFor(aBookId) + "com.pritenia.books." + aBookId + '/';
	}
	
	public static String getFolderNameFor(String aBookId) {
 	    return "com.pritenia.books." + aBookId;
    }
	
	public static String getHtmlDirFor(String aBookId) {
		return getFolderPathFor(aBookId) + iHtmlDir + File.separator;
	}
	
	public static String getSearchDbDirFor(String aBookId) {
		return getFolderPathFor(aBookId);
	}

	/**
	 * The returned value is the URL's path without its fragment. A null URL returns null. An empty
	 * or missing fragment leaves any earlier saved anchor in place.
	 */
	public String parseAndRemoveAnchorStringFromURLString(String urlString) {
		String absPagePath;
		if (urlString == null) {
			absPagePath = null;
			return absPagePath;
		}
		String anchor;
		
		MHUtils.MHLog.i(getClass().getSimpleName(),  "isSavedAnchor before: " + isSavedAnchor);

		final MHUtils.MHUrl uri = MHUtils.MHUrl.parse(urlString);
		anchor = uri.getFragment();
		if (anchor != null && anchor.length() > 0)
			isSavedAnchor = '#' + anchor;
		
		MHUtils.MHLog.i(getClass().getSimpleName(),  "isSavedAnchor after: " + isSavedAnchor);
		absPagePath = uri.getPath();

		return absPagePath;
	}
		
	public static String getNoteFileFromUrl(String aUrl) {
		MHUtils.MHUrl uri;
		uri = MHUtils.MHUrl.parse(aUrl);
		String path = uri.getPath();
		// Every ".html" in the path is replaced, so ".../ch1.html" becomes ".../ch1.nts".
		return path.replaceAll("\\.html", ".nts");
	}

	public static String getAnnotationsFileFromUrl(String aUrl) {
		MHUtils.MHUrl uri;
		uri = MHUtils.MHUrl.parse(aUrl);
		String path = uri.getPath();
		return path.replaceAll("\\.html", ".ant");
	}
	
	public String getZipEntryFromUrl(String aUrl) {
		String path;
		// aUrl must not be null, because a null path would fail at replaceFirst. The folder path
		// is used as a regex, and its dots match any character.
		path = parseAndRemoveAnchorStringFromURLString(aUrl);
		String p = currentlyViewedBookFolderPath();
		path = path.replaceFirst(p, "");
		return getFolderNameFor(isCurrentBookID) + '/' + path;
	}
	
	public static String getZipEntryFromFullFilename(String aFilename) {
		String p = getRootUnpackDir();
		// This strips the unpack root, which gives the same entry form as getZipEntryFromUrl for
		// files under a book folder.
		String path = aFilename.replaceFirst(p, "");
		return path;
	}

	public String relativeURLStringFromAbsoluteURLString(String aUrl) {
		aUrl = aUrl.replaceFirst("file://", "");
		String path = currentlyViewedBookFolderPath();
		String relUrl = aUrl.replaceFirst(path, "");
		return relUrl;
	}
	
	public String absoluteURLStringFromRelativeURLString(String aUrl) {
		String url = "file://" + currentlyViewedBookFolderPath() + aUrl;
		return url;
	}

	public String getCurrentBookFullFileName() {
		return getBookFullFileName(isCurrentBookID);
	}
	
	public String getCurrentBookFileName() {
		return isCurrentBookID + ".zip";
	}

	public static String getBookFileName(String aBookId) {
	    return aBookId + ".zip";
	}

	
	public static String getPartiallyDownloadedBookFileName(String aBookId) {
	    return aBookId + ".zpart";
	}

	public static String getPartiallyDownloadedBookFullFileName(String aBookID) {
		return downloadedBooksPath() + aBookID + ".zpart";
	}
		
	public static String getBookIdFromFilePath(String aFilename) {
		// This takes the text after the last separator, so "/x/dwnl/abc.zip" gives "abc.zip"
		// before the ".zip" is stripped.
		int n = aFilename.lastIndexOf(File.separator);
		String bookId = aFilename.substring(n+1);
		return getBookIdFromFileName(bookId);
	}

	public static String getBookIdFromFileName(String aFilename) {
	   	// The name must contain ".zip". Otherwise lastIndexOf returns -1 and substring throws
	   	// StringIndexOutOfBoundsException.
	   	String n = aFilename.substring(0, aFilename.lastIndexOf(".zip"));
		return n;
	}
	
	public static String getLongBookIdFromFileName(String aFilename) {
		String bookId = aFilename.substring(0, aFilename.lastIndexOf(".zip"));
	    return getLongBookId(bookId);
	}
	
	public static String getLongBookId(String aBookId) {
	      // This adds the prefix only if it is missing, so applying it twice gives the same
	      // result.
	      return aBookId.startsWith("com.pritenia.books.") ? aBookId : "com.pritenia.books." + aBookId;
	}

	public static String getBookFullFileName(String aBookID) {
		String fullName = downloadedBooksPath() + aBookID + ".zip";
		return fullName;
	}
	
	public static String getAssetsFullFileName(String aBookId) {
		return  getFolderPathFor(aBookId) + aBookId + ".ast";
	}
	
	public static String getBookmarksFullFileName(String aBookId) {
		return  getFolderPathFor(aBookId) + aBookId + ".bkm";
	}

	public static String getSettingsFullFileName(String aBookId) {
		return  getFolderPathFor(aBookId) + aBookId + ".st";
	}
	
	public static String getBooksSearchDbFullName(String aBookId, String aDbName) {
		return getSearchDbDirFor(aBookId) + aDbName;
	}
	
	public static String getBookPListFileName(String aBookID) {
		return getFolderPathFor(aBookID).concat("info.plist");
	}

	public static String getBookFullIconName(String aBookID) {
		return getFolderPathFor(aBookID).concat("icons/icon.png");
	}

	public static String getBookCstmPath(String aBookID) {
		return getFolderPathFor(aBookID).concat("cstm/");
	}

	public static String getBookToolsPath(String aBookID) {
		return getFolderPathFor(aBookID).concat("book_tools/");
	}

	public static String bookIDFromUrl(String aUrl) {
		String bookID;
        if (iBookIDRegexPattern == null) {
	        // The character classes stop at '/' or '.'. So in
	        // ".../com.pritenia.books.abc_revision_2_1/html/p.html" the match is
	        // "com.pritenia.books.abc_revision_2_1". Null is returned when nothing matches.
	        iBookIDRegexPattern = Pattern.compile("com\\.pritenia\\.books\\.[0-9a-zA-Z]+_revision_[0-9a-zA-Z_]+");
        } 
        
		Matcher m = iBookIDRegexPattern.matcher(aUrl);
		if (m.find()) {
			int idx = m.start();
			int idxe = m.end();
			bookID = aUrl.substring(idx, idxe);
		} else
			bookID = null;
		
		return bookID;
	}
	
	public static String shortBookIDFor(String theBookID) {
        if (theBookID !=  null && theBookID.startsWith("com.pritenia.books.")) {
            // Null or an ID without the prefix is returned unchanged.
            theBookID = theBookID.substring("com.pritenia.books.".length());
        }
        return theBookID;
    }

	public static String filePathFromUrl(final String aUrl) {
		return aUrl.replaceFirst("file://", "");
	}
	
	public static String fileUrlFor(final String url) {
		final MHUtils.MHUrl rv = MHUtils.MHUrl.fromParts("file", url, null);
		return rv.toString();
	}


	
	/*
	 * First component of the short book ID
	 */
	public static String shortNameForBookID(final String aBookID) {
		String ret = null;
		if (aBookID != null) {
			ret = shortBookIDFor(aBookID);
			// The limit of 2 splits only at the first '_'. So
			// "com.pritenia.books.abc_revision_2_1" gives "abc", and a short ID without '_' is
			// returned whole.
			String[] c = ret.split("_", 2);
			if (c.length == 2) {
				ret = c[0];
			}
		}
		return ret;
	} 

	/*
	 * Short book ID with revision number
	 */
	public String shortNameWithRevisionNumberForBookID(final String aBookID) {
		String ret = null;
		// "com.pritenia.books.book_revision_2_1" gives "book_revision_2_1", and four parts drop the
		// last one to give "book_revision_2". Returns null when there is no dot.
		int n = aBookID.lastIndexOf('.');
		if (n > -1) {
			ret = aBookID.substring(n + 1);
			// With a limit of 4, any name with three or more underscores is trimmed. For example,
			// "a_revision_2_1_3" loses only "_3" and becomes "a_revision_2_1".
			String[] c = ret.split("_", 4);
			if (c.length == 4) {
				n = ret.lastIndexOf('_');
				ret = ret.substring(0, n);
			}
		}
		
		return ret;
	}
	
	/*
	 * Book ID without the minor revision number
	 */
	public static String bookIDWithoutMinorRevisionNumber(final String theBookID) {
		String ret;
		String c[] = theBookID.split("_");
		// Four or more '_' parts drop the text after the last '_'. For example,
		// "com.pritenia.books.abc_revision_2_1" becomes "com.pritenia.books.abc_revision_2", and
		// three parts are kept whole.
		if (c.length > 3) {
			int n = theBookID.lastIndexOf("_");
			ret = theBookID.substring(0, n);
		} else
			ret =  theBookID;
		
		return ret;
	}


	/*
	 * e.g. for com.pritenia.books.book_revision_2_1 
	 * returns 2.1
	 */
	public static String booksRevisionNumber(final String theBookID) {
		String ret = "";
		String c[] = theBookID.split("_");
		// Parts 2 and 3 are read as major and minor numbers. The result is an empty string when
		// there are fewer than four parts.
		if (c.length > 3) 
		    ret =  String.format("%s.%s", c[2], c[3]);
		
		return ret;
	}
	
	public void resetViewingBookID() {
		// This does not change isCurrentBookID itself. It only posts message 101 to
		// MHSystem.UIThreadMessageHandler, so any reset happens where that message is handled.
		MHSystem.UIThreadMessageHandler.sendEmptyMessage(101);
	}
	
}
