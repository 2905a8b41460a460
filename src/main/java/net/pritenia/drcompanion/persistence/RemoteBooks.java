/*
 * Fetches the list of books a user may access, caches it and its icons on disk, and downloads and
 * installs book packages in the background. RemoteBooks is a single instance made through
 * create(); its constructor builds the server URLs that every worker uses. BooksList runs on a
 * service binder and fills the shared iBooksList from the server, from the assets or from partial
 * downloads. It reports each entry and icon to a handler and then writes the list to the cache.
 * BooksDownload keeps a queue of entries whose flag bits UI calls set and its own loop acts on,
 * while DownloadObserver gets each book's download and unpack callbacks, installs the package and
 * fetches its decryption key.
 */
package net.pritenia.drcompanion.persistence;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.drm.KeyChain;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteBooks {
	
	/**
	 * File name under MHUrlBuilder.booksCachePath(); getBooksListFromCache reads it and
	 * setBooksListToCache writes it, so both must keep using the same name.
	 */
	static final String BOOK_LIST_CACHEFILENAME = "booksList";
	
	 //worker signaling
	public static final int SET_LIST = 239;
	/**
	 * Message codes handed to the handler through signalViaCallback, or given to the super
	 * constructors as the finish code; each value is distinct so a handler can tell them apart.
	 */
	public static final int SET_IMAGE = 240;
	public static final int FINISHED = 241;
	public static final int FINISHED_ALLBOOKS_DOWNLOAD = 244;
	public static final int FINISHED_BOOK_DOWNLOAD = 243;
	public static final int START_BOOK_DOWNLOAD = 242;
	public static final int PROGRESS_BOOK_DOWNLOAD = 245;
	public static final int REFRESH_BOOK_LIST = 246;
	public static final int START_BOOK_QUEUING_FOR_DOWNLOAD = 247;
	public static final int START_BOOK_INSTALL = 248;
	
	/**
	 * Null until the constructor runs, so every method that builds a request URL needs create() to
	 * have been called first.
	 */
	static String BOOK_INFO_URL = null;
	static String BOOK_ICON_URL = null;
	static String BOOK_DOWNLOAD_URL = null;
	
	/**
	 * The one live instance; create() sets it through the constructor and destroy() clears it so
	 * create() may run again.
	 */
	public static RemoteBooks iRemoteBooks = null;
	
	public static void create() {new RemoteBooks();}
	public static void destroy() {iRemoteBooks = null;}

	/**
	 * List shared by the cache methods and the BooksList worker; getBooksListFromCache replaces it
	 * with the loaded vector, so callers should not hold an old reference.
	 */
	private Vector<Object> iBooksList = new Vector<Object>();
	/**
	 * Outer instance that the inner BooksList and BooksDownload workers are built from in the
	 * register methods.
	 */
	private BooksBckgrWorker iBooksWorker = new BooksBckgrWorker();
	
	RemoteBooks() {
		// A second create() without destroy() in between fails this assertion.
		Assert.assertTrue("iRemoteBooks has to be null at this stage", iRemoteBooks == null);
		iRemoteBooks = this;
		BOOK_INFO_URL = MHConstants.BOOK_SERVER_URL + "/books/info.plist?";
		BOOK_ICON_URL = MHConstants.BOOK_SERVER_URL + "/books/icon?";
		BOOK_DOWNLOAD_URL = MHConstants.BOOK_SERVER_URL + "/books/download_book?";
	}

	
	/**
	 * loads image from Internet and stores it to cache
	 * @param bookID to upload from Internet and to store to cache
	 * @return loaded image as a byte array
	 */
	static byte[] loadBookIconFromServer(String bookID) {
		// With BOOK_ICON_URL ending in "/books/icon?", bookID "b1" gives
		// ".../books/icon?bookID=b1". Any failure is only logged and null is returned, and a null
		// result is never written to the cache.
		String imageUrl = String.format("%sbookID=%s",BOOK_ICON_URL, bookID);
		byte [] imageData = null;
		try {
			imageData = MHHttpClient.downloadBinaryGET(imageUrl);
			setBookImageToCache(bookID, imageData);

		}
		catch (Exception e){
			MHUtils.MHLog.i(RemoteBooks.class.getSimpleName(), e.getLocalizedMessage());
		}
		return imageData;
	}

	
	/**
	 * Not implemented; always returns null.
	 */
	static Vector<Object> loadBooksListFrom(String plist_file) throws Exception {
		return null; //mockup
	}
	
	/**
	 * Stores the icon as "<bookID>.png" in the books cache folder, the same folder
	 * LocalBooks.getBookImageFromCache is called with; a null array or a failed write leaves the
	 * cache unchanged.
	 */
	static void setBookImageToCache (String aBookID, byte[] imageBytes) {
		if (imageBytes != null) {
			String path = MHUrlBuilder.booksCachePath() + aBookID + ".png";
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(path);
				MHUtils.MHStream.writeByteArrayTo(output, imageBytes);
			}
			catch ( Exception ignore) {
				return;
			}
			finally {
				MHUtils.closeNignoreException(output);
			}
		}
	}
	
	
	public static boolean shouldLaunchBookStoreOnLaunch() {
		// Needs BooksTasks.iBooksTasks and iRemoteBooks to exist; returns true only when a
		// download worker is registered and one of its queued books has the autodownload flag.
		MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
		BooksBckgrWorker.BooksDownload worker = iRemoteBooks.getBookDownloadWorker(binder);
		return worker != null && worker.anyAutodownload();
	  }

	public static boolean shouldShowDetailsOrStartDownloadOnLaunch(MHMetadata.BookListEntry aEntry, Vector<Object> aBooksList) {
		//mockup
		return false;
	}
	
	public void deregisterBookDownloadWorker(MHServiceBinder aBinder) {
		// Each deregister call removes the binder entry under the same task id that the matching
		// register method set.
		aBinder.removeRunIntf(MHSystem.MHResources.TASK_BOOK_DOWNLOAD);
	}
	public void deregisterBookUpdateWorker(MHServiceBinder aBinder) {
		aBinder.removeRunIntf(MHSystem.MHResources.TASK_BOOKS_UPDATE);
	}
	public void deregisterBooksListWorker(MHServiceBinder aBinder) {
		aBinder.removeRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST_DOWNLOAD);
	}
	
	public BooksBckgrWorker.BooksDownload getBookDownloadWorker(MHServiceBinder aBinder) {
		// The binder lookup is by task id; a missing entry or an object of another class both give
		// null, so callers must check the result.
		Object handlerOfBookDownloading = aBinder.findRunIntf(MHSystem.MHResources.TASK_BOOK_DOWNLOAD);
		if (handlerOfBookDownloading != null && handlerOfBookDownloading instanceof BooksBckgrWorker.BooksDownload) 	return (BooksBckgrWorker.BooksDownload) handlerOfBookDownloading;
		else return null;
	}
	
	public BooksUpdate getBookUpdateWorker(MHServiceBinder aBinder) {
		Object handlerOfBookUpdate = aBinder.findRunIntf(MHSystem.MHResources.TASK_BOOKS_UPDATE);
		if (handlerOfBookUpdate instanceof BooksUpdate) {
			return (BooksUpdate) handlerOfBookUpdate;
		} else return null;
	}

	public Vector<Object> getBooksListFromCache() {
		// The list is cleared first, so when the credentials are not a Map the method returns an
		// empty list.
		iBooksList.clear();
		String cacheFileName = MHUrlBuilder.booksCachePath() + BOOK_LIST_CACHEFILENAME;
		FileInputStream fileInput = null;
		Object credentials = MHUserAuthentication.getBooksObjectFromCredentials();
		if (credentials != null && credentials instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,String> credentials2 = (Map<String,String>) credentials;
			try {
				fileInput = new FileInputStream(cacheFileName);
				// Each loaded entry must have a key in the credentials map. A missing entitlement
				// throws inside the loop; the exception is only logged, and the list loaded so far
				// is returned as it is.
				iBooksList = BooksJson.loadBooksListFrom(fileInput);
				for (int i = 0; i < iBooksList.size(); i++) {
					MHMetadata.BookListEntry entry = (MHMetadata.BookListEntry) iBooksList.get(i);
					if (credentials2.get(entry.bookID) != null) {
						entry.iImage = LocalBooks.getBookImageFromCache(entry.bookID);
					}
					else {
						throw new IllegalAccessException ("No entitlement for " + entry.bookID);
					}
					// Runs only for entitled entries, after their cached icon is attached.
					entry.setFileLengthNProgress();
				}
			} catch (Exception e) {
				MHUtils.MHLog.i("getBooksListFromCache", e.getLocalizedMessage());
			}
			finally{
				MHUtils.closeNignoreException(fileInput);
			}
		}
		return iBooksList;
	}


	public BooksBckgrWorker.BooksList getBooksListWorker(MHServiceBinder aBinder) {
		// Same lookup pattern as getBookDownloadWorker, under the books-list task id.
		Object handlerOfBookListDownload = aBinder.findRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST_DOWNLOAD);
		if (handlerOfBookListDownload != null && handlerOfBookListDownload instanceof BooksBckgrWorker.BooksList) 	return (BooksBckgrWorker.BooksList) handlerOfBookListDownload;
		else return null;

	}
	public BooksBckgrWorker.BooksDownload registerBookDownloadWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aHandler) {
		// The worker is an inner instance of iBooksWorker, so it reaches iBooksList and the cache
		// methods of this RemoteBooks; registering again replaces the earlier binder entry for the
		// task id.
		BooksBckgrWorker.BooksDownload bookDownload = iBooksWorker.new BooksDownload(aHandler);
		aBinder.setRunIntf(MHSystem.MHResources.TASK_BOOK_DOWNLOAD, bookDownload);
		return bookDownload;
	}
	
	public BooksUpdate registerBookUpdatedWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aHandler) {
		// BooksUpdate is built directly, not through iBooksWorker, and stored under the
		// books-update task id.
		BooksUpdate bookUpdate = new BooksUpdate(aHandler);
		aBinder.setRunIntf(MHSystem.MHResources.TASK_BOOKS_UPDATE, bookUpdate);
		return bookUpdate;
	}
	

	public BooksBckgrWorker.BooksList registerBooksListWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aHandler) {
		BooksBckgrWorker.BooksList listWorker = iBooksWorker.new BooksList(aHandler);
		aBinder.setRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST_DOWNLOAD, listWorker);
		return listWorker;
	}
	
	void setBooksListToCache() {
		// An empty list is never written, so an earlier cache file stays in place when a fetch
		// yields nothing.
		if (iBooksList.size() == 0) return;
		File cacheDir = new File(MHUrlBuilder.booksCachePath());
		if (!cacheDir.exists()) {
			// When the cache folder cannot be created nothing is written; a failed file write also
			// returns quietly and the stream is still closed in finally.
			if (!cacheDir.mkdirs()) return;
		} 
		String path = MHUrlBuilder.booksCachePath() + BOOK_LIST_CACHEFILENAME;
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(path);
				BooksJson.storeBooksList(output, iBooksList);
			}
			catch (Exception e) {
				return;
			}
			finally {
				MHUtils.closeNignoreException(output);
			}
		}

	//*************************************************************************
	// CLASS BooksBckgrWorker
	
	
	public class BooksBckgrWorker {
	
		public class BooksList extends MHServiceBinder.MHRunServiceWithCallback {
			
			

			public BooksList(MHSystem.MHHandler handler) {
				// FINISHED is the code this worker's signalFinished reports to the handler.
				super(handler, FINISHED);
			}
			
			@Override
			public String getLabel() {
				return MHSystem.MHResources.get().getString(MHSystem.MHResources.TASK_BOOKS_LIST_DOWNLOAD_LABEL);
			}
			
			/**
			 * Method needs iBooksList, iThreadCtrlFlag
			 * @throws Exception
			 */
			private void getBooksListFromServer() throws Exception {
				// Entries from an earlier run are dropped before the credentials are read. With
				// Map credentials each key is a book id whose info is fetched in turn; a failure
				// for one book does not stop the others.
				iBooksList.clear();
				Object credentials = MHUserAuthentication.getBooksObjectFromCredentials();
				if (credentials != null) {
					Exception anyEx = null;
					if (credentials instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String,Object> credentials2 = (Map<String,Object>) credentials;
						for (Map.Entry<String,Object> eachBook : credentials2.entrySet()) {
							// Cancellation is checked between books, so a running fetch finishes
							// before the loop stops.
							if (iThreadCtrlFlag.cancelled()) break;
							String bookID = (String) eachBook.getKey();

							try	{ 
								downloadNAddToBookListDescriptionForBookId(bookID,BOOK_INFO_URL,credentials2); 
							}
							catch(Exception e)	{ anyEx = e; }
						}
					}
					else if (credentials instanceof String) loadBooksListFrom((String) credentials);
					// Only the last exception is kept and shown once, after the loop. An
					// UnknownHostException shows "Network not reachable", and an exception without
					// a message shows its class name.
					if (anyEx != null) {
						String message;
						if (anyEx instanceof UnknownHostException) {
							message = "Network not reachable";
						}
						else message = anyEx.getLocalizedMessage();
						if (message == null) message = anyEx.getClass().getSimpleName();
						displayBubbleViaCallback(message);
					}
				}
			}
			
			/**
			 * Reads the info.plist inside the first ".zip" asset found; an empty asset list makes
			 * get(0) throw, and the exception reaches runTask after the stream is closed.
			 */
			private void getBooksListFromAssets() throws Exception {
				InputStream input = null;
				iBooksList.clear();
				try {
					Vector<String> fileList = MHSystem.MHResources.getAssetsWithExtensionOnPath(".zip", "");
					input = MHSystem.MHResources.openInputStream(fileList.get(0) + File.separator +"info.plist");
					Map<String,Object> map = MHXml.plist2Map(input);
					// The plist map is turned into a JSONObject so it goes through the same parser
					// as server entries; credentials are null, so expiry is not filled in from
					// them.
					JSONObject mapWithData = new MHJSON.Java2JSON().getJObjectFrom(map);
					map.clear();
					extractBookEntryFromNAddToBookList(mapWithData, null);
				}
				finally {
					MHUtils.closeNignoreException(input);
				}
			}

			/**
			 * Downloads the description of the book with bookId from url and adds it to iBooksList.
			 * <br> Each structure is followed with <b>signalViaCallback(SET_LIST, iBooksList)</b> signal
			 * <br> Each structure is followed with <b>signalViaCallback(SET_IMAGE, imageBytes, index of uploaded image)</b> signal

			 * Method needs iBooksList, iThreadCtrlFlag
			 * 
			 * May lead to "java.net.UnknownHostException"
			 * @throws Exception 
			 */
			private void downloadNAddToBookListDescriptionForBookId(String bookId, String url, Map<String,Object> credentials) throws Exception {
				// For example a url ending in "info.plist?" and bookId "b1" give
				// "...info.plist?bookID=b1".
				String addr = String.format("%sbookID=%s", url, bookId);
				JSONObject root = MHHttpClient.downloadJSONObject(addr);
				JSONObject entryJSON = root;
				// Some replies wrap the entry in a "book" object and others are the entry itself;
				// both forms are accepted.
				if (root.has("book")) {
					Object book = root.get("book");
					if (book != null && book instanceof JSONObject) {
						entryJSON = (JSONObject) book;
					}
				}
				// A cancel that arrives during the download keeps the entry out of the list.
				if (!iThreadCtrlFlag.cancelled()) {
					extractBookEntryFromNAddToBookList(entryJSON, credentials);
				}
			}
			
			
			private void extractBookEntryFromNAddToBookList(JSONObject entryJSON, Map<String,Object> credentials) throws Exception {
				//parsing data
				MHMetadata.BookListEntry entry = BooksJson.extractBookEntryFrom(entryJSON);
				// Expiry is taken from the credentials only when the server entry has none.
				if (entry.expiresAt == null && credentials != null) MHUserAuthentication.completeForBook(entry, credentials);
				entry.setFileLengthNProgress();
				iBooksList.add(entry);
				//signal about new bookDownload arrived
				signalViaCallback(SET_LIST, iBooksList, 0);
				
				if (!iThreadCtrlFlag.cancelled()) {
					//try to find icon in local cache
					entry.iImage = null;
					// The cache is tried first and its errors are ignored; only a miss goes to the
					// server, and loadBookIconFromServer then stores the icon in the cache.
					try { entry.iImage = LocalBooks.getBookImageFromCache(entry.bookID); } catch (Exception e) {}
					if (entry.iImage == null) entry.iImage = loadBookIconFromServer(entry.bookID);
					if (entry.iImage != null) {
						//signalling about uploading image data
						signalViaCallback(SET_IMAGE, entry.iImage, iBooksList.size() - 1);
					}
				}
			}
			
			
			@Override
			public boolean stopTask() {
				// Aborting the shared HTTP client first ends a request that is blocking the worker
				// thread, so the stop can take effect.
				MHHttpClient.abort();
				return super.stopTask();
			}
			
			/**
			 * Downloads not the full books list only those books that match "filter";
			 * an empty filter means "all".
			 * @throws Exception
			 */
			private void getBooksListFromServerWithFilter(String filter, String credentials) throws Exception {
				// An empty filter becomes "filter=all"; with credentials "x" the URL ends
				// "filter=all&bookList=x&deviceTID=iPhone".
				filter = String.format("filter=%s", filter.length()==0 ? "all" : filter );
				String urlString = MHConstants.AllBooksDownloadURLString + filter;
				if (credentials != null) {
					String body = String.format("&bookList=%s&deviceTID=iPhone", credentials);
					urlString += body;
				}
				// The clear locks the list, which here is held only around the clear; the entries
				// are added later without the lock.
				synchronized (iBooksList) {
					iBooksList.clear();
				}
				JSONObject root =  MHHttpClient.downloadJSONObject(urlString);
				// A reply without a "books" array makes getJSONArray throw; the exception reaches
				// runTask.
				JSONArray books = root.getJSONArray("books");
				if (books != null) {

					for (int i = 0; i < books.length(); i++) {
						Object bookEntry = books.get(i);
						if (bookEntry instanceof JSONObject) {
							extractBookEntryFromNAddToBookList((JSONObject)bookEntry, null);
						}
						// Checked after each entry, so an entry already being processed is
						// completed before the loop stops.
						if (iThreadCtrlFlag.cancelled()) break;
					}
				}
			}

			@Override
			public void runTask(int id, MHUtils.MHBundle data) throws Exception {
				// Skipped entirely when the stop notice was already sent, so a stopped task is not
				// run again.
				if (!iThreadCtrlFlag.stopNotifySent()) {
					File dir = new File(MHUrlBuilder.booksCachePath());
					if (!dir.exists()) dir.mkdirs();
					String filter = null;
					// The bundle key "a1" carries the filter; any filter value, even empty, picks
					// the filtered server request.
					if (data != null) filter = data.getString("a1");
					// A fixed list in the assets takes precedence; then no partial downloads are
					// added and nothing is cached.
					if (LocalBooks.iLocalBooks.fixedBooksListInAssets()) {
						getBooksListFromAssets();
					}
					else {
						if (filter != null) {
							String credentials = MHUserAuthentication.booksListFromCredentials();
							getBooksListFromServerWithFilter(filter, credentials);
							addPartiallyDownloadedBooks();
							setBooksListToCache();
						}
						else {
							getBooksListFromServer();
							addPartiallyDownloadedBooks();
							setBooksListToCache();
						}
					}
					// Cancelling is switched off before signalFinished and the stop notice, in
					// that order.
					iThreadCtrlFlag.setCancellable(null);
					signalFinished();
					iThreadCtrlFlag.stopNnotify();
				}
			}


		
			/**
			 * Looks for ".zpart" files left by downloads; "b1.zpart" gives the id "b1", since six
			 * characters are cut.
			 */
			private void addPartiallyDownloadedBooks() {
				String urlString = RemoteBooks.BOOK_INFO_URL;
				String downloadedBooksPath = MHUrlBuilder.downloadedBooksPath();
				File manualBooksListChk = new File (downloadedBooksPath);
				MHSystem.ExtensionFilter zipPartfilter = new MHSystem.ExtensionFilter(".zpart");
				String[] zPartsFnames = manualBooksListChk.list(zipPartfilter);
				if (zPartsFnames != null) {
					int extLen = ".zpart".length();
					for (String zPartFname: zPartsFnames) {
						String bookID = zPartFname.substring(0, zPartFname.length() - extLen);
						LocalBooks.BookListEntry bookEntry = new LocalBooks.BookListEntry(MHUrlBuilder.getLongBookId(bookID));
						// Partial files of books that are neither subscribed nor bought are
						// removed instead of listed.
						if (bookEntry.isSubscribedFor() || bookEntry.isAlreadyBought()) {
							boolean alreadyinList = false;
							for (int i = 0; i < iBooksList.size(); i++) {
								// Compares short ids, so the list entries are cast to
								// LocalBooks.BookListEntry here.
								alreadyinList = ((LocalBooks.BookListEntry)iBooksList.get(i)).shortBookId().equals(bookID) ;
								if (alreadyinList) break;
							}
							if (!alreadyinList) { // synthesize booklist entry for the partially downloaded book
								// A book missing from the list is fetched by id without
								// credentials; a failure is logged and the other files are still
								// checked.
								try { downloadNAddToBookListDescriptionForBookId(bookID,urlString,null); }
								catch (Exception e) {
									MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this),e.getLocalizedMessage());
								}
							}
						}
						else bookEntry.remove();
					}
				}
			}
							
		}
		

		//*****************************************************************************
				// BooksDownload
		public class BooksDownload extends MHServiceBinder.MHRunServiceWithCallback {
			/**
			 * Queue shared by UI callers and the worker thread; every access locks the vector
			 * itself, as do the observer's progress callbacks.
			 */
			Vector<MHMetadata.BookListEntry> iBooksToDownload = new Vector<MHMetadata.BookListEntry>();
			/**
			 * The binder is read when the worker is built, so BooksTasks.iBooksTasks must exist by
			 * then.
			 */
			MHServiceBinder iBinder = BooksTasks.iBooksTasks.getBinder();
			public BooksDownload(MHSystem.MHHandler handler) {
				super(handler, FINISHED_ALLBOOKS_DOWNLOAD);
			}
			
			/**
			 * True when any queued entry has the autodownload bit; an empty queue gives false.
			 */
			public boolean anyAutodownload() {
				synchronized (iBooksToDownload) {
					for (MHMetadata.BookListEntry element: iBooksToDownload) {
						if ((element.iFlags & MHMetadata.BookListEntry.BOOK_UPDATE_AUTODOWNLOAD) != 0) return true;	// autodownload flag
					}
				}
				return false;
			}
			
			public int bookDownloadingIdx(MHMetadata.BookListEntry anEntry) {
				synchronized (iBooksToDownload) {
					// Uses the entries' equals, so an equal entry that is a different object also
					// counts as queued; -1 means not queued.
					return iBooksToDownload.indexOf(anEntry);
				}
			}
			
			public void clearAutodownloadFlag() {
				synchronized (iBooksToDownload) {
					MHMetadata.BookListEntry element;
					// Clears only the autodownload bit of each queued entry; the entries stay
					// queued.
					for (Iterator<MHMetadata.BookListEntry> iterator = iBooksToDownload.iterator(); iterator.hasNext();) {
						element = iterator.next();
						element.iFlags &= ~MHMetadata.BookListEntry.BOOK_UPDATE_AUTODOWNLOAD;
					}
				}
			}
			
			@Override
			public String getLabel() {
				// The template is read and the resources released before the queue lock is taken.
				MHSystem.MHResources resources = MHSystem.MHResources.get();
				String labelTemplate = resources.getString(MHSystem.MHResources.TASK_BOOK_DOWNLOAD);
				resources.destroy();
				synchronized (iBooksToDownload) {
					// One queued book gives its name, or "Installing <name>" while it installs;
					// any other count, zero included, formats the template with "multiple books".
					if (iBooksToDownload.size() == 1) {
						MHMetadata.BookListEntry book = iBooksToDownload.get(0);
						if ((book.iFlags & MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS) != 0) return "Installing " + book.nameShort;	// being installed
						return String.format(labelTemplate, book.nameShort);
					}
					return String.format(labelTemplate, "multiple books");
				}
			}
			
			@Override
			public int getNotificationLayoutId() {
				return MHSystem.MHResources.STATUS_BAR_PROGRESS_NTF;
			}
			
			@Override
			public String getParentControllerClassName() {
				return "net.pritenia.drcompanion.ui.BooksListViewActivity";
			}
			
			/**
			 * Puts the entries being downloaded into aBooksList, replacing equal ones or inserting them at the front.
			 */
			public void shareBookEntries(Vector<Object> aBooksList) {
				synchronized (iBooksToDownload) {
					for (int i = 0; i < iBooksToDownload.size(); i++) {
						// indexOf uses equals, so the caller's entry is replaced with the queued
						// object and the UI then sees the flags and progress the worker updates.
						// Queued entries not in the list go to the front, which puts several such
						// entries in reverse queue order.
						int idx = aBooksList.indexOf(iBooksToDownload.get(i));
						if (idx > -1) aBooksList.set(idx, iBooksToDownload.get(i));
						else aBooksList.insertElementAt(iBooksToDownload.get(i), 0);
					}
				}
			}
			
			public void startDownloading(MHMetadata.BookListEntry anEntry) {
				// Queuing twice is ignored; the check runs before the lock is taken.
				if (bookDownloadingIdx(anEntry) == -1) {
					synchronized (iBooksToDownload) {
						anEntry.iFlags |= 0xc;		// start to download + pending download info
						anEntry.iFlags &= ~2;		// stop to download
						iBooksToDownload.add(anEntry);
					}
					// The worker loop is woken to act on the new flags, and the task is launched
					// again when the worker thread has stopped.
					iThreadCtrlFlag.wakeup();
					if (iThreadCtrlFlag.wouldNeedRestart()) MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOK_DOWNLOAD);
				}
			}
			
			public void stopDownloading(MHMetadata.BookListEntry anEntry) {
				// Matched by bookID rather than equals; only flags change here, and revisitWorkers
				// does the removal and any abort on the worker thread.
				synchronized (iBooksToDownload) {
					for (int i = 0; i < iBooksToDownload.size(); i++) {
						MHMetadata.BookListEntry book =  iBooksToDownload.get(i);
						if (anEntry.bookID.equals(book.bookID)) {
							book.iFlags |= 2;
							book.iFlags &= ~4;
							iThreadCtrlFlag.wakeup();
						    break;
						}
					}
				}
			}
		
			/**
			 * 
			 * @param client to run _worker.start(client)
			 * @return true if some change in iBooksToDownload was found
			 */
			boolean revisitWorkers(MHHttpClient client) {
				// Called only from runTask on the worker thread. Start and stop bits are read
				// under the lock, and the index steps back after each removal so the next entry is
				// not skipped.
				boolean anyArrivedBook = false;
				Vector<MHMetadata.BookListEntry> bookList2AbortDownload = new Vector<MHMetadata.BookListEntry>();
				MHMetadata.BookListEntry aBook;
				synchronized (iBooksToDownload) {
					for (int i = 0; i < iBooksToDownload.size(); i++) {
						aBook = iBooksToDownload.get(i);
						if ((aBook.iFlags & 4) != 0) {	//request for downloading start
							MHUtils.MHLog.i("BookDwnl", "add book2download");
							iBinder.getService().showNotification(this, MHSystem.MHResources.TASK_BOOK_DOWNLOAD );
							// An entry whose info cannot be fetched is reported finished and
							// dropped instead of being downloaded.
							if (!downloadInfoIfMissingFor(aBook)) {
								signalViaCallback(FINISHED_BOOK_DOWNLOAD, aBook, 0);
								aBook.iFlags &= ~0x820e;
								iBooksToDownload.removeElementAt(i--);
							}
							else {
								aBook.iDownloadWorker = startWorkerFor(aBook,client);
								// A null worker means the download folder could not be made; the
								// entry is dropped and reported finished.
								if (aBook.iDownloadWorker == null) {
									iBooksToDownload.remove(i--);
									signalViaCallback(FINISHED_BOOK_DOWNLOAD, aBook, 0);
								}
							}
							//reset start flag
							aBook.iFlags &= ~4;
							anyArrivedBook = true;
						}
						else if ((aBook.iFlags & 2) != 0) {	//request for downloading stop
							MHUtils.MHLog.i("BookDwnl", "removing book");
							// Running downloads are collected and aborted after the lock is
							// released, since the observer's progress callback takes the same
							// lock.
							if (aBook.iDownloadWorker != null) bookList2AbortDownload.add(aBook);
							else signalViaCallback(FINISHED_BOOK_DOWNLOAD, aBook, 0);
							// Bit 8 clear means the book's length was already added to iLength, so
							// its length and progress come off the totals. For example totals
							// 3000/1000 less a book at 1000/400 leave 2000/600.
							if ((aBook.iFlags & 8) == 0) {
								iLength -= aBook.iDownloadLength;
								iDone -= aBook.iDownloadProgress;
							}
							aBook.iFlags &= ~0xe;
							iBooksToDownload.remove(i--);
							anyArrivedBook = true;
						} 
						else if ((aBook.iFlags & MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS) != 0) { //do nothing; just skip it to next; might be in installation
							anyArrivedBook = true;
						}
					}
					
					// The notification is hidden once the queue is empty, whether the last book
					// finished, failed or stopped.
					if (iBooksToDownload.size() == 0) {		// if there is no download anymore 
						iBinder.getService().hideNotification(MHSystem.MHResources.TASK_BOOK_DOWNLOAD);
					}
				}

				//abort books downloading
				for(MHMetadata.BookListEntry book: bookList2AbortDownload) {
					abortDownloadWorkerFor(book);
					signalViaCallback(FINISHED_BOOK_DOWNLOAD, book, 0);
					MHUtils.MHLog.i("BookDwnl", "iDownloadWorker).abort()");
				}
				bookList2AbortDownload.clear();
				
				return anyArrivedBook;
				
			}
			
			/**
			 * Byte totals over all queued books, changed by dwnlReportProgress and by stop
			 * requests; runTask resets them to zero each run.
			 */
			long iLength = 0;
			long iDone = 0; 

			@Override
			public void runTask(int id, MHUtils.MHBundle data) throws Exception {
				if (!iThreadCtrlFlag.stopNotifySent()) {
					iLength = 0;
					iDone = 0;
					MHHttpClient client = new MHHttpClient();
					// Starts any book queued before the task ran, so the loop starts with workers
					// running.
					revisitWorkers(client);	//sync with iBooksToDownload
					int percentage;
					MHBackgroundService.NotificationData notification;
	
					while (!iThreadCtrlFlag.cancelled()) {
						//prepare notification object if new custom (as additions/removal from download list) should be shown 
					    notification = null;
						// A new notification label is built only when the queue changed; otherwise
						// null keeps the current notification text.
						if (revisitWorkers(client)) {	//anything changed in worker descriptions?
							if (iThreadCtrlFlag.cancelled()) break;
							notification = new MHBackgroundService.NotificationData (getLabel(), 0);
						}
						percentage = MHUtils.MHMath.calcPercentage(iLength, iDone);
						// A negative percentage from calcPercentage is passed on as an
						// indeterminate progress flag.
						iBinder.getService().reportProgress(MHSystem.MHResources.TASK_BOOK_DOWNLOAD, 100, percentage, percentage < 0, notification);
						iThreadCtrlFlag.sleepIfNothing2do();
					}
					//abort all books download
					synchronized (iBooksToDownload) {
						Iterator<MHMetadata.BookListEntry> iterator = iBooksToDownload.iterator();
						MHMetadata.BookListEntry book;
						while (iterator.hasNext()) {
							book = iterator.next();
							if (book.iDownloadWorker != null) abortDownloadWorkerFor(book);
						}
					}
					signalFinished();
					iThreadCtrlFlag.stopNnotify();
				}
			}
			
			/**
			 * @param aBook2Abort	Book stored in this entry should stop getting download from server immediately.
			 */
			private void abortDownloadWorkerFor(MHMetadata.BookListEntry aBook2Abort) {
				// While the abort flag is set, dwnlOnException reports a pause instead of an
				// error; the worker must not be null here, and the callers check it.
				aBook2Abort.iFlags |= MHMetadata.BookListEntry.ABORT_REQUEST;		// abort flag
				((MHHttpDownloadWorker) aBook2Abort.iDownloadWorker).abort();
				aBook2Abort.iFlags &= ~MHMetadata.BookListEntry.ABORT_REQUEST;
				aBook2Abort.iDownloadWorker = null;
				aBook2Abort.iDownloadWorker = null;
			}
			
			private boolean downloadInfoIfMissingFor(MHMetadata.BookListEntry aBook2DownlInfo) {
				// Only entries without a long name are fetched; nameLong is the test both before
				// and after.
				if (aBook2DownlInfo.nameLong == null) {
					String url = RemoteBooks.BOOK_INFO_URL + String.format("%s=%s", "bookID", aBook2DownlInfo.bookID);
					HttpGet getRequest = MHHttpClient.openGET(url);
					try 
					{ 
						JSONObject bookInfoJObj = MHHttpClient.downloadJSONObject(getRequest);
						Object book = new MHJSON.JSON2Java().getMap(bookInfoJObj.toString()).get("book");
						if (book instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String,Object> aBook = (Map<String, Object>) book;
							aBook2DownlInfo.initFrom(aBook);
						}
					}
					catch (Exception e) {}
				}
				return aBook2DownlInfo.nameLong != null;
			}
			
			MHHttpDownloadWorker startWorkerFor(MHMetadata.BookListEntry entry, MHHttpClient client) {
				MHHttpDownloadWorker worker = null;
				// Without the download folder no worker is made and the caller gets null.
				if (LocalBooks.createDownloadDir()) {
					if (entry.iEncodedJSON == null) entry.iEncodedJSON = MHUserAuthentication.Institutional.getPurchaseToken();
					//placeholder transaction data when none is set
					if (entry.iTransactionIdentifier == null) {
						entry.iTransactionIdentifier = "testingIdentifier";
						entry.iTransactionReceipt = "testingReceipt";
					}
					
					// The file name uses the short book id with ".zpart", the same suffix
					// addPartiallyDownloadedBooks later looks for.
					String downloadURL = String.format("%sbookID=%s&transactionID=%s&receiptData=%s", BOOK_DOWNLOAD_URL, entry.bookID, entry.iTransactionIdentifier, entry.iEncodedJSON);
					String filenameToDequeue = MHUrlBuilder.getBookFullFileName(entry.shortBookId());
					worker = new MHHttpDownloadWorker (downloadURL, filenameToDequeue, ".zpart");
					// All downloads share the one client from runTask, and each gets its own
					// observer tied to its entry.
					worker.start(client, new DownloadObserver(entry));
				}
				else {
					displayBubbleViaCallback("Cannot create download directory");
				}
				return worker;
			}
			
			/**
			 * One observer per book gets the download callbacks and, during install, the archive's
			 * unpack and overwrite callbacks.
			 */
			class DownloadObserver implements MHHttpDownloadWorker.HttpDownloadWorkerIntf, MHZipArchive.ZipArchiveObserver, MHZipArchive.ZipArchiveDelegate {
				HtmlUpdate iHtmlUpdate;
				BooksDownload iDownloadTask;
				MHMetadata.BookListEntry iBookListEntry = null;
				public DownloadObserver(MHMetadata.BookListEntry aBookListEntry) {
					iBookListEntry = aBookListEntry;
					iDownloadTask = BooksDownload.this;
					iHtmlUpdate = null;
			
				}

				/**
				 * Only sets the stop bit and wakes the task; revisitWorkers removes the entry and
				 * signals the finish on the worker thread.
				 */
				private void requestRemove() {
					iBookListEntry.iFlags |= 2;		// stop to download
					iDownloadTask.wakeup();
				}

				/**
				 * Deletes the installed html pages that are no longer present in the archive
				 * and reports their names to the UI thread.
				 * 
				 * @throws Exception 
				 */
				private void checkRemovedPagesIn(MHArchive anArchive, String aBookID) throws Exception {
					// The archive is open only for the walk; the removed names are newline-joined
					// and sent with the entry under "list" and "id".
					anArchive.open();
					String htmlPath = MHUrlBuilder.getFolderPathFor(aBookID) + "html";
					File file = new File(htmlPath);
					String removedFiles = processFile(file, File.separator, anArchive, null);
					anArchive.close();
					if (removedFiles != null) {
						Map<String, Object> removalData = new HashMap<String, Object>();
						removalData.put("list", removedFiles);
						removalData.put("id", iBookListEntry);
						MHSystem.UIThreadMessageHandler.sendMessageWithData(LocalBooks.PROCESS_DELETED_FILES, removalData);
					}
				}

				
				
				/**
				 * Walks the book's html folder, checking each ".html" file against the archive at
				 * its relative path. The first call on folder "html" with base "/" makes "/html/",
				 * so "ch1.html" is looked up as "/html/ch1.html". Files not found are deleted and
				 * their names appended, for example "a.html\nb.html"; null means none were
				 * removed.
				 */
				private String processFile(File aFile, String aBasePath, MHArchive anArchive, String removedFilesChecker) {
					String name = aFile.getName();
					if (aFile.isDirectory()) {
						File [] files = aFile.listFiles();
						String pathWInside = aBasePath + String.format("%s/", name);
						String rmFileChecker2; 
						rmFileChecker2 = removedFilesChecker;
						for (File file: files) if (!name.matches("^\\.\\.?$")) rmFileChecker2 = processFile(file, pathWInside, anArchive, rmFileChecker2);
						removedFilesChecker = rmFileChecker2;
					}
					else {
						if (name.endsWith(".html")) {
							String descrFile = aBasePath + name;
							boolean present = anArchive.entryExists(descrFile);
							if (!present) {
								(new MHSystem.MHFile(aFile)).delete();
								if (removedFilesChecker == null) removedFilesChecker = new String(name);
								else removedFilesChecker += String.format("\n%s", name);
							}
						}
					}
					return removedFilesChecker;
				}
				
				
				@Override
				public void dwnlOnException(Exception e) {
					// Both outcomes end in requestRemove, so a failed or paused book always leaves
					// the queue.
					if ((iBookListEntry.iFlags & MHMetadata.BookListEntry.ABORT_REQUEST) != 0) {
						displayBubbleViaCallback(String.format("Download of %s paused", iBookListEntry.nameShort));	
					}
					else {
						displayBubbleViaCallback(e.getClass().getSimpleName() + ":" + e.getLocalizedMessage());
						// A failure during install deletes the book's zip and clears the install
						// bit before the entry is refreshed.
						if ((iBookListEntry.iFlags & MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS) != 0) {
							LocalBooks.removeBookZipFor(iBookListEntry.shortBookId());
							iBookListEntry.iFlags &= ~ MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;
						}
						iBookListEntry.setFileLengthNProgress();
						MHUtils.MHLog.i("BookDwnl", "exception while downloading");
					}
					requestRemove();
				}

				@SuppressLint("DefaultLocale")
				@Override
				public void dwnlReportProgress(long length, long progress, long percentage) {
					synchronized (iDownloadTask.iBooksToDownload) {
						// The first report with a known length clears bit 8 and adds the length to
						// iLength once. Later reports add only the change: progress going from 300
						// to 500 adds 200 to iDone.
						if ((iBookListEntry.iFlags & 8) != 0 && length > 0) {
							iBookListEntry.iFlags &= ~8;
							iDownloadTask.iLength += length;
							iBookListEntry.iDownloadLength = length;
							iBookListEntry.bookPackageFilesize = String.valueOf(length);
							iBookListEntry.iDownloadProgress = 0;
						}
						if ((iBookListEntry.iFlags & 8) == 0 && progress > 0) {
							iDownloadTask.iDone += progress - iBookListEntry.iDownloadProgress;
							iBookListEntry.iDownloadProgress = progress;
						}
						iBookListEntry.iFlags |= 1;
					}
					// Integer division gives whole kilobytes: iDone 512000 and iLength 2048000
					// read "500Kb of 2000Kb".
					String message = String.format("%dKb of %dKb", iDownloadTask.iDone / 1024, iDownloadTask.iLength / 1024);
					int percentage2 = MHUtils.MHMath.calcPercentage(iDownloadTask.iLength, iDownloadTask.iDone);
					iDownloadTask.iBinder.getService().reportProgress(MHSystem.MHResources.TASK_BOOK_DOWNLOAD, 100, percentage2, percentage2 < 0, new MHBackgroundService.NotificationData(message));
					// PROGRESS_BOOK_DOWNLOAD carries no data; the handler reads progress from the
					// shared entries.
					signalViaCallback(PROGRESS_BOOK_DOWNLOAD, null, 0);
				}

				@Override
				public void dwnlOnDone() throws Exception {
					// Runs when the package file is complete. It installs the book, syncs removed
					// pages, then fetches its key and updates revision flags before the entry
					// leaves the queue.
					String installLabelTemplate = MHSystem.MHResources.get().getString(MHSystem.MHResources.TASK_BOOK_INSTALLING_LABEL);
					displayBubbleViaCallback(String.format(installLabelTemplate, iBookListEntry.nameShort));
					String bookID = iBookListEntry.shortBookId();
					LocalBooks localBooks = LocalBooks.iLocalBooks;
					// INSTALLATION_IN_PROGRESS marks the book as installing before the install starts.
					// revisitWorkers then skips it, and getLabel shows "Installing".
					iBookListEntry.iFlags |= MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;
					// Waking the task lets revisitWorkers see the install bit, so the notification
					// label is rebuilt.
					iDownloadTask.iThreadCtrlFlag.wakeup();
					// An open book is closed and the UI told before its files are replaced.
					if (iBookListEntry.isCurrentBook()) {
						localBooks.closeCurrentBook();
						MHSystem.UIThreadMessageHandler.sendEmptyMessage(MHSystem.MSG_BOOK_CLOSED);
					}
					BooksUpdate.abortWorkerFor(iBookListEntry.bookID,true);
					Object runningChangesSearcher = null;
					// Read before install, since install changes whether the book counts as
					// installed.
					boolean isUpdate = iBookListEntry.isInstalled();
					MHArchive archive = MHArchive.getArchiveForBookId(bookID);
					if (archive != null) {
						// The archive stays locked until the finally block; its zip implementation
						// gets this observer so unpack and overwrite calls arrive here.
						archive.lock();
						runningChangesSearcher = archive.implementation();
						if (runningChangesSearcher instanceof MHZipArchive) {
							((MHZipArchive) runningChangesSearcher).observer = this;
							((MHZipArchive) runningChangesSearcher).delegate =  this;
						}
						archive.close();
						archive.free();
					}
					iDownloadTask.signalViaCallback(START_BOOK_INSTALL, iBookListEntry, 0);
					try {
						localBooks.install(bookID);
					} finally {
						// runningChangesSearcher is non-null only when an archive was found, so
						// archive is non-null here. It is detached and unlocked even when the
						// install throws.
						if (runningChangesSearcher != null) {
							if (runningChangesSearcher instanceof MHZipArchive) {
								((MHZipArchive) runningChangesSearcher).observer = null;
								((MHZipArchive) runningChangesSearcher).delegate = null;
							}
							archive.unlock();
						}
					}
					// Removed pages are checked only when the book was already installed.
					if (runningChangesSearcher != null && isUpdate) checkRemovedPagesIn(archive,bookID);
					iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS; 
					iBookListEntry.setFileLengthNProgress();
					displayBubbleViaCallback("Downloading decryption key...");
					// The key is fetched by full id and stored under the short id, after the
					// package is installed.
					String bookKey = KeyChain.loadBookKeyFromServer(iBookListEntry.bookID);
					KeyChain.storeKeyFor(null, iBookListEntry.shortBookId(), bookKey);
					// The update entry for this book, if any, loses its new-revision mark and new
					// id, and other books pointing to this id as their new revision are cleared
					// too.
					MHMetadata.BookListEntry updatedBook = BooksUpdate.retainUpdatedBookEntryFor(iBookListEntry.bookID);
					if (updatedBook != null) {
						updatedBook.iFlags &= ~MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE;
						updatedBook.iNewBookID = null;
					}
					BooksUpdate.dropNewRevisionFlagForBookWithNewBookID(iBookListEntry.bookID);
					requestRemove();
				}

				@Override
				public void unpackFileFinish(String aPath) {
					// Matches the lock taken in unpackFileStart for the same book's search
					// database.
					if (aPath.endsWith("searchDB.sql")) {
						BooksSql bookSql = BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId());
						bookSql.unlock();
					}
				}

				@Override
				public boolean unpackFileStart(String aPath) {
					// Only the search database is locked while it is unpacked; every file is
					// accepted, as true is always returned.
					if (aPath.endsWith("searchDB.sql")) {
						BooksSql bookSql = BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId());
						bookSql.lock(); 					// unlock() in unpackFileFinish()
						bookSql.free();
					}
					return true;
				}

				@Override
				public boolean OverWriteOperation(String aPath, long modStamp) {
					// For html, false is returned when the stored page has the same time stamp as
					// the archive entry or no time stamp. Otherwise the page's highlights and
					// annotations are saved and the page deleted, even when saving throws, and
					// true is returned.
					if (aPath.endsWith(".html")) {
						MHSystem.MHFile htmlFile = new MHSystem.MHFile(aPath);
						long dateOld;
						if((dateOld = htmlFile.lastModificationGmt()) == modStamp || dateOld == 0) return false;
						try {
							// One HtmlUpdate is made on first need and reused for the rest of this
							// book's install.
							if (iHtmlUpdate == null) iHtmlUpdate = new HtmlUpdate();
							iHtmlUpdate.saveHighlightsNAnnotationsFor(iBookListEntry.shortBookId(), aPath);
						}
						catch (Exception e) {}
						finally {
							htmlFile.delete();
						}
					}
					return true;
					}
				}
			}
	}
}
