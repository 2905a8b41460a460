/*
 * Runs one background worker per book that periodically asks the book server whether an update or
 * a new revision exists, downloads numbered update bundles next to a partial ".upart" file, and
 * applies them to the book's zip archive. Progress is kept in a per-book bookmark file (stage,
 * last file and entry, last request, deleted files, current update second), so that prologue can
 * resume after a restart and can finish an install that stopped at stage 4. The download callbacks
 * run on the download worker's thread and wake the loop in run through the shared thread control
 * flag. While bundles are applied, the zip update callbacks lock the archive and the search
 * database and save highlights before changed html files are replaced. abort cancels the loop and
 * blocks until run has stopped.
 */
package net.pritenia.drcompanion.persistence;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.ccal.MHIndexedZipArchiveUpdate;
import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Acts as the worker thread's body, as the listener for its own downloads and as the observer and
 * delegate of the book's zip archive while an install runs. Instances come only from
 * startUpdateWorkerThreadFor, because the constructor is private.
 */
@SuppressLint("DefaultLocale")
public class BookUpdateWorkerThread implements Runnable, MHHttpDownloadWorker.HttpDownloadWorkerIntf, MHIndexedZipArchiveUpdate.MHZipUpdateCallbackIntf, MHZipArchive.ZipArchiveObserver, MHZipArchive.ZipArchiveDelegate {
	
	/**
	 * Shared by the loop, the download callbacks and abort. It carries cancellation, timed waits,
	 * wake-ups and the final stop notification.
	 */
	MHUtils.MHThreadCtrlFlag				iMHThreadCtrlFlag;
	/**
	 * Besides naming the running thread, it is the monitor that guards iCurrentReq and
	 * iMHHttpDownloadWorker, which abort reads from another thread.
	 */
	MHSystem.MHThread										iThisThread;
	private	Flags													flags;
	/**
	 * JSON keys of the persisted bookmark. The constants on the next line index this array, so the
	 * two must stay in the same order.
	 */
	private static final String[]				ZipUpdateBookmarkKeys = { "iStage", "iLastFile", "iLastEntry", "iLastHttpRequest", "iDeletedFiles", "iCurrentUpdateSec"};
	private static		final int												STAGE=0, LASTFILE=1, LASTENTRY=2, LASTHTTPREQUEST=3, DELETEDFILES=4, CURRENTUPDATESEC=5;
	
	/**
	 * Its iFlags bits (UPDATE_AVAILABLE, NEW_REVISION_AVAILABLE, INSTALLATION_IN_PROGRESS,
	 * UPDATE_IN_PROGRESS, ABORT_REQUEST) are how this worker reports state to the rest of the app.
	 */
	MHMetadata.BookListEntry			iBookListEntry;
	MHHttpDownloadWorker	iMHHttpDownloadWorker;
	/**
	 * Bundle file names without directory, newest first. dwnlOnDone prepends each new one, and
	 * scanUnfinishedUpdates sorts the resumed ones in descending order.
	 */
	Vector<String>												iUpdateBundleNames;
	/**
	 * iCurrentUpdateSec is the server-issued time sent as time= in check and download requests and
	 * used as the fallback file timestamp. iLastUpdateCheck records when the last check finished.
	 */
	long																	iLastUpdateCheck, iCurrentUpdateSec;
	/**
	 * The in-flight update-check request, published under iThisThread so that abort can break its
	 * blocking read.
	 */
	HttpGet															iCurrentReq;
	
	/**
	 * Matches a name ending in ".u" and exactly two digits, e.g. bookID + ".u03". Both
	 * scanUnfinishedUpdates and removeAllFilesFor use it.
	 */
	public final static String	updateExtRegex = "\\.u[0-9]{2}$";
	private	   HtmlUpdate								iHtmlUpdate;
	
	private BookUpdateWorkerThread(MHMetadata.BookListEntry		bookListEntry)	{
		super();
		iMHThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		flags = new Flags();
		iBookListEntry = bookListEntry;
		iMHHttpDownloadWorker = null;
		iUpdateBundleNames = null; 
		iLastUpdateCheck = iCurrentUpdateSec = 0;
		iCurrentReq = null;
		flags.iLastDownloadFinishedWithError = false;
		flags.iErrorRetryCount = 0;
		iHtmlUpdate = null;
	}
		
	public boolean						isRunning()											{	return iMHThreadCtrlFlag.stopped() == false;	}
	public MHMetadata.BookListEntry			iBookListEntry()										{	return iBookListEntry;	}
	/**
	 * The control flag is started before the thread, so the flag is already in its started state
	 * when the new thread first checks it.
	 */
	private void																			start()															{	iMHThreadCtrlFlag.start();
																																																		(iThisThread = new MHSystem.MHThread(this)).start();	}

	static final int 				TIMEDIFF_PER_UPDATE_BUNDLE = 1 * 60,MAX_ERROR_RETRIES = 3;
	static final String					NEWREVISION_KEY = "newrevision",NEWUPDATE_KEY = "newupdate";
	/**
	 * All values are in seconds: one day between checks, 10 minutes after a failed check, 3
	 * minutes before retrying a failed download, and 1 minute when the server answers LATER.
	 * RANDOMIZE_IN_RANGE scales the jitter added in checkForUpdate.
	 */
	static final float				RANDOMIZE_IN_RANGE = 300.0f,TIMEPERIOD2CHECK_UPDATES = 24 * 60 * 60,TIMEPERIOD2COMEBACK_AFTER_ERROR = 60*10,
														TIMEPERIOD2RETRY_AFTER_FAILED_DOWNLOAD = 3 * 60, TIMEPERIOD2COMEBACK_LATER = 1 * 60;
	
	@Override
	public String longBookId()			{	return iBookListEntry.bookID;		}
	@Override
	public void dwnlOnException(Exception ex)		{
		
		// The post-increment compares the old count. Failures with counts 0, 1 and 2 return true
		// and keep the saved request for a retry. The fourth failure in a row (count 3) yields
		// false and resets the count, so run drops the request and checks the server again.
		flags.iLastDownloadFinishedWithError = flags.iErrorRetryCount++ < MAX_ERROR_RETRIES;
		if(!flags.iLastDownloadFinishedWithError)
			flags.iErrorRetryCount = 0;
		// Wakes the loop only when the flag's lock is obtained (tryLock returns 0) and the worker
		// is not cancelled. A cancelled worker is woken by abort itself.
		if(iMHThreadCtrlFlag.tryLock() == 0) {
			if(!iMHThreadCtrlFlag.cancelled()) {
				iMHThreadCtrlFlag.wakeup();
				}
			iMHThreadCtrlFlag.unlock();	}
		
	}
	
	@Override
	public void dwnlReportProgress(long currentByte, long max, long remaingTimeInMS) {
	}
	@Override
	public void dwnlOnDone()								{
		
		// Runs on the download worker's thread, not on the loop's thread.
		Assert.assertTrue("This method must not run on main UI thread", MHSystem.UIThreadMessageHandler.isUIThread() == false);
		flags.iLastDownloadFinishedWithError = false;	//no error
		flags.iErrorRetryCount = 0;	//clear error retry count
		// Prepending keeps the newest bundle at index 0, where getNextUpdateBundleExtension reads
		// the index for the next download.
		iUpdateBundleNames.insertElementAt(MHUtils.MHString.lastPathComponent(iMHHttpDownloadWorker.dstFile()), 0);
				
		if(iMHThreadCtrlFlag.tryLock() == 0) {
			if(!iMHThreadCtrlFlag.cancelled()) {
				iMHThreadCtrlFlag.wakeup();	}
			iMHThreadCtrlFlag.unlock();	}	}
	@Override
	public boolean unpackFileStart(String relPath)		{
		
		// Returning false once the worker is cancelled stops the unpacking. For the search
		// database entry, the BooksSql object is locked and freed before the file is written, and
		// it stays locked until unpackFileFinish unlocks it.
		boolean			continueUnpack = false;
		
		if(iMHThreadCtrlFlag.cancelled() == false) {
			if(relPath.endsWith("searchDB.sql")) {
					BooksSql	booksSql = null;
					booksSql = BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId());
					booksSql.lock();
					booksSql.free();	}
			
			continueUnpack = true;	}
		
		return continueUnpack;	}
	@Override
	public void unpackFileFinish(String relPath)		{
				
		// Pairs with the lock taken in unpackFileStart for the same entry.
		if(relPath.endsWith("searchDB.sql")) {
			BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId()).unlock();	}	}
	
	@Override
	public void updateUnlock()											{	MHArchive.getArchiveForBookId(iBookListEntry.shortBookId()).unlock();	}
	@Override
	public void updateLock()												{	MHArchive.getArchiveForBookId(iBookListEntry.shortBookId()).lock();	}
	
	@Override
	public boolean OverWriteOperation(String path, long timestamp)	{
		
		if(path.endsWith(".html")) {
			MHSystem.MHFile		file = new MHSystem.MHFile(path);
			long				lastModificationGmt = file.lastModificationGmt();
			
			if(lastModificationGmt == timestamp || lastModificationGmt == 0L)
				return false;
			try {
				// Created once, when first needed, and reused for every later html overwrite.
				if(iHtmlUpdate == null)
					iHtmlUpdate = new HtmlUpdate();
				iHtmlUpdate.saveHighlightsNAnnotationsFor(iBookListEntry.shortBookId(), path);
			}
			catch (Exception e) {
			}
			finally {
				file.delete();
			}
		}
		return true;	}
	
	@Override
	public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark, String relPath, boolean removeFile)	{
		
		File		zipEntryPath = new MHSystem.MHFile(relPath);
		
		if(zipEntryPath.exists() && removeFile == true)
			zipEntryPath.delete();
		return null;	}
	
	//err == null => OK, signal UIThread
	@Override
	public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark, String relTmpZipPath, Date eTagOfZipArchive, String deletedFiles)	{
		
		MHUtils.MHError					err = null;
		MHArchive			mhArchive = MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
		
		if(mhArchive != null) {
			boolean			opened;
		
			if(iBookListEntry.isCurrentBook()) {
				if(iMHThreadCtrlFlag.cancelled() == false)
					MHSystem.UIThreadMessageHandler.sendEmptyMessage(LocalBooks.UPDATE_BOOK_STARTED);	}
			iBookListEntry.iFlags |= MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;	// updating
			BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
			mhArchive.lock();
			{
				opened = mhArchive.opened();
				// The archive is closed before its file is deleted and replaced on disk. opened
				// records whether to reopen it afterwards.
				mhArchive.close();
				File		tmpZipArchive = new File(relTmpZipPath);
				// Stage 4 means the swap already happened and only the install is left, so the
				// swap is attempted only at stages 0 to 3 and only when the temp zip exists.
				if(bookmark.iStage <= 3 && tmpZipArchive.exists()) {
					String		absBookPath = MHUrlBuilder.getBookFullFileName(iBookListEntry.shortBookId());			
					File		zipArchive = new MHSystem.MHFile(absBookPath);
					// If the old book zip cannot be deleted, the temp zip is deleted as well and
					// error 262 is returned.
					if(zipArchive.delete() == false) {
						err = MHUtils.MHError.get("Update", 262, "Could not remove book zip, removing updates");
						//remove updates
						File		e = new MHSystem.MHFile(relTmpZipPath);
						e.delete();
						
						}
					else {
						File		n = new MHSystem.MHFile(relTmpZipPath);
						if(n.renameTo(zipArchive) == false)
							err = MHUtils.MHError.get("Update", 263, "Could not rename temp zip to book zip");
						else {
							//now set timestamp
							setTimestamp(eTagOfZipArchive);
							}
						}
					}
				// Installs only when the swap succeeded or was not needed.
				if(err == null)
					err = installUpdate(bookmark, mhArchive);
				if(opened) {
					try {
						mhArchive.open();
					} catch (Exception ex) {
						MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), ex.getLocalizedMessage());
					}
				} else {
					mhArchive.close();
				}
			}
			mhArchive.unlock();
			iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;
			// When not cancelled, the UI gets the list of removed files right away. When
			// cancelled, the list stays in the bookmark, where storeBookmark persists it and
			// prologue reports it on the next start.
			if(iMHThreadCtrlFlag.cancelled() == false) {
				BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
				notifyWithRemovedFiles(deletedFiles);
				bookmark.iDeletedFiles = bookmark.iDeletedFiles = null;
			} else if(deletedFiles != null) {
				//store removed files to the ZipUpdateBookmark
				bookmark.iDeletedFiles = bookmark.iDeletedFiles = null;
				bookmark.iDeletedFiles = deletedFiles;
			}
		}
		else
			err = MHUtils.MHError.get("Update", 264, "Archive object removed");
		return err;
	}
	@Override
	public void run() {
	
		// Replaces the thread object set in start with the running thread's own handle, which
		// abort then uses as its monitor.
		iThisThread = MHSystem.MHThread.currentMHThread();
		BookUpdateInfo		lastCheck = new BookUpdateInfo();
		MHIndexedZipArchiveUpdate.ZipUpdateBookmark			bookmark = new MHIndexedZipArchiveUpdate.ZipUpdateBookmark();
		bookmark.iStage = 0;
		bookmark.iCurrentTimestamp = iCurrentUpdateSec;
		bookmark.iThreadCtrlFlag = iMHThreadCtrlFlag;
		bookmark.iMHZipUpdateCallback = this;
		
		// prologue returns false when the book zip or its info file is missing. The loop is then
		// skipped and the worker only signals that it stopped.
		if(prologue(bookmark)) {		
			iMHThreadCtrlFlag.setWaitBit();
			boolean												processedNewRevision = false;
			while(iMHThreadCtrlFlag.cancelled() == false) {
				Assert.assertTrue("iMHHttpDownloadWorker must not be running", iMHHttpDownloadWorker == null || iMHHttpDownloadWorker.isRunning() == false);
				String					httpReq = null;
				// Base path of the update directory plus the long book ID. Bundles add ".uNN" to
				// it, and the partial download adds ".upart".
				String								previousPartialDownload = String.format("%s%s", MHUrlBuilder.updateBooksPath(), iBookListEntry.bookID);
				String								bookDownloadPITmp = String.format("%s%s", previousPartialDownload, ".upart");
				
				// Rebuilds the saved request (resumed from the bookmark, or kept for a retry) and
				// waits 3 minutes first when it is a retry. Without a saved request, a leftover
				// partial file is deleted. After a failed download with bundles already on disk,
				// this block and the check below are both skipped, so the pass goes straight to
				// unpacking those bundles.
				if(flags.iLastDownloadFinishedWithError == false || iUpdateBundleNames.size() == 0) {
					Assert.assertTrue("bookmark.iLastHttpRequestTimeInSec must not be nil when the last download finished with an error", !flags.iLastDownloadFinishedWithError || bookmark.iLastHttpRequestTimeInSec != null);
					
					if(bookmark.iLastHttpRequestTimeInSec != null) {
						httpReq = String.format("%s%s=%s&%s&transactionID=%s&receiptData=%s", BOOK_DOWNLOAD_UPDATE_URL(), "bookID", iBookListEntry.bookID, bookmark.iLastHttpRequestTimeInSec, iBookListEntry.iTransactionIdentifier, iBookListEntry.iEncodedJSON);
						if(flags.iLastDownloadFinishedWithError) {
							//retry after delay
							iMHThreadCtrlFlag.waitFor((int)TIMEPERIOD2RETRY_AFTER_FAILED_DOWNLOAD * 1000);
							iMHThreadCtrlFlag.setWaitBit();
						}
					}else {
						//remove just in case
						(new MHSystem.MHFile(bookDownloadPITmp)).delete();
					}	
				}
				// Asks the server. A new revision ends the loop further down. An available update
				// builds a download request with time=iCurrentUpdateSec and keeps it in the
				// bookmark for retries. Nothing new with no bundles means waiting for the
				// come-back interval. Nothing new with bundles on disk falls through to unpacking.
				if(httpReq == null && flags.iLastDownloadFinishedWithError == false) {
					checkForUpdate(lastCheck);
					if((iBookListEntry.iFlags & MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE) != 0) {	// new revision available
						processedNewRevision = processNewRevisionAvailable(lastCheck);
					} else if((iBookListEntry.iFlags & MHMetadata.BookListEntry.UPDATE_AVAILABLE) != 0) {	// new update available
						bookmark.iLastHttpRequestTimeInSec = bookmark.iLastHttpRequestTimeInSec = null;
						bookmark.iLastHttpRequestTimeInSec = String.format("time=%d", iCurrentUpdateSec);
						httpReq = String.format("%s%s=%s&%s&transactionID=%s&receiptData=%s", BOOK_DOWNLOAD_UPDATE_URL(), "bookID", iBookListEntry.bookID, bookmark.iLastHttpRequestTimeInSec, iBookListEntry.iTransactionIdentifier, iBookListEntry.iEncodedJSON);
					} else if(iUpdateBundleNames.size() == 0) {	//nothing to download or to unpack, come back
						iMHThreadCtrlFlag.waitFor(lastCheck.comeBackInMiliSecs());
						iMHThreadCtrlFlag.setWaitBit();
						continue;	}		}	
				if(iMHThreadCtrlFlag.cancelled() == false) {
					if(httpReq != null) {
						// E.g. with no bundles yet this downloads to bookID.u01. With bookID.u03
						// newest it downloads to bookID.u04.
						String						absDstFileName = previousPartialDownload.concat(getNextUpdateBundleExtension());
						// Swapped under the monitor so that abort never sees a half-set worker
						// reference.
						synchronized (iThisThread) {
							
							iMHHttpDownloadWorker = null;
							iMHHttpDownloadWorker = new MHHttpDownloadWorker(httpReq, absDstFileName, ".upart");
						}
						iMHHttpDownloadWorker.start(null, this);	
						//wait until download completes
						try {
							// The download runs on its own thread. This sleeps until dwnlOnDone,
							// dwnlOnException or abort wakes it.
							iMHThreadCtrlFlag.sleepIfNothing2do();
						} catch (InterruptedException e) {
							// woken up, go on
						}
						// The download worker is aborted whether the download finished, failed or
						// was cut short, so no download is left running when the loop starts its
						// next pass.
						iMHHttpDownloadWorker.abort();
						// After a success, or after giving up on retries, the saved request is
						// dropped so the next pass asks the server again. After a failure that
						// will be retried it is kept, so the rebuild block above reuses it.
						if(flags.iLastDownloadFinishedWithError == false) {
							bookmark.iLastHttpRequestTimeInSec = bookmark.iLastHttpRequestTimeInSec = null;
						}
						// Stage 1 is persisted together with the bundle progress. storeBookmark
						// writes the request string only while a retry is pending.
						bookmark.iStage = 1;
						storeBookmark(bookmark);
					} else if(processedNewRevision == true) {
						removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
						removeBookmark(iBookListEntry.bookID);
						break;
					} else {
						//nothing to download, unpack what we have
						MHUtils.MHError			err;
						err = updateFromDownloadedZips(bookmark);
						// Success, or any error outside 256..266 (e.g. code 1, archive not found),
						// removes the applied bundles and saves the bookmark. An error in 256..266
						// (e.g. 263, rename failed) drops the bookmark and bundles, flags a new
						// revision, refreshes the entry, shows an update error and ends the loop.
						if(err == null || err.iCode < 256 || err.iCode > 266) {
							removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
							storeBookmark(bookmark);
						}else {
							clearBookmark(bookmark);
							removeBookmark(iBookListEntry.bookID);
							removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
							iBookListEntry.iFlags |= MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE;
							MHBackgroundService.MHLauncher.sendSignal(LocalBooks.REFRESH_BOOK_ENTRY, iBookListEntry, MHSystem.MHResources.TASK_BOOKS_LIST);
							String			descr = MHUtils.MHError.getMessageFrom(err); 
							MHSystem.UIThreadMessageHandler.sendMessageWithData(MHDialogs.UPDATE_ERROR, String.format(MHSystem.MHResources.get().getString(MHSystem.MHResources.BOOK_UPDATE_ERROR_NEWCONTENT_AVAILABLE_FORMAT), (descr == null ? "Error description not avaiable" : descr), iBookListEntry.nameLong));
							break;	}	}		} }
			// Resets only the in-memory bookmark. The persisted file is deleted only on the
			// new-revision and error paths above.
			clearBookmark(bookmark);
		}
		
		// Lets abort's waitIfnotStopped return and makes isRunning report false.
		iMHThreadCtrlFlag.stopNnotify();	}
	
	/**
	 * Must be called off the UI thread. A missing purchase token, transaction identifier or
	 * receipt is filled in before the worker starts.
	 */
	public static BookUpdateWorkerThread	startUpdateWorkerThreadFor(MHMetadata.BookListEntry		bookListEntry)	{
		
		Assert.assertTrue("This method must not run on main UI thread", MHSystem.UIThreadMessageHandler.isUIThread() == false);
		if(bookListEntry.iEncodedJSON == null)
			bookListEntry.iEncodedJSON = MHUserAuthentication.Institutional.getPurchaseToken();
		if(bookListEntry.iTransactionIdentifier == null) {
			bookListEntry.iTransactionIdentifier = "testingIdentifier";
			bookListEntry.iTransactionReceipt = "testingReceipt";	}
		BookUpdateWorkerThread	book = new BookUpdateWorkerThread(bookListEntry);
		
		book.start();
		
		return book;	}
	final String BOOK_STORE_UPDATE_URL() {	return	MHConstants.BOOK_SERVER_URL.concat("/books/book_store_update?");	}
	final String BOOK_DOWNLOAD_UPDATE_URL() {	return	MHConstants.BOOK_SERVER_URL.concat("/books/download_book_store_update?");	}
	/**
	 * Clears both availability flags and then sets at most one of them from the server's JSON
	 * answer. It also sets how long the loop waits before the next check: normally one day plus
	 * jitter, 60 seconds for LATER, and 600 seconds plus jitter after a connection failure, a null
	 * answer or a parse exception. E.g. with jitter -120 the wait is 86280 s, which is stored as
	 * 86,280,000 ms.
	 */
	private void checkForUpdate(BookUpdateInfo		bookUpdateInfo) {
		
		Assert.assertTrue("This method must not run on main UI thread", MHSystem.UIThreadMessageHandler.isUIThread() == false);
		Assert.assertTrue("This thread must not run when book has (iBookListEntry->iFlags & MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE) flag set", (iBookListEntry.iFlags & MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE) == 0);
		
		iBookListEntry.iFlags &= ~(MHMetadata.BookListEntry.UPDATE_AVAILABLE | MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE);
		bookUpdateInfo.iNewRevisionID = null;
		double			randomizeSecs = MHUtils.MHMath.randomFrom0to1() * MHUtils.MHMath.randomSign() * RANDOMIZE_IN_RANGE;
		bookUpdateInfo.setComeBackInSecs(TIMEPERIOD2CHECK_UPDATES + (float)randomizeSecs);
		String			bookUpdateStoreCheckUrl = String.format("%s%s=%s&time=%d&deviceTID=Android", BOOK_STORE_UPDATE_URL(), "bookID", iBookListEntry.bookID, iCurrentUpdateSec);
		MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), bookUpdateStoreCheckUrl);
		// Published under the thread monitor so that abort can call abort on the request while the
		// download below blocks.
		synchronized (iThisThread) {
			iCurrentReq = MHHttpClient.openGET(bookUpdateStoreCheckUrl);
		}
		
		try {
			JSONObject		dict = MHHttpClient.downloadJSONObject(iCurrentReq);
			
			synchronized (iThisThread) {
				iCurrentReq = null;
			}
			if(dict != null) {
				Object			obj;
				String			newRevisionBookID, newUpdateCheck;
				
				MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), String.format("%s", dict.toString()));
				obj = dict.has(NEWREVISION_KEY) ? dict.get(NEWREVISION_KEY) : null;
				newRevisionBookID = ((obj != null) ? (String)obj : null);
				// Only a newrevision string longer than two characters counts as a new revision.
				// Shorter values fall through to the newupdate check.
				if(newRevisionBookID != null &&  newRevisionBookID.length() > 2) {
					bookUpdateInfo.iNewRevisionID = newRevisionBookID;
					iBookListEntry.iFlags |= MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE;
					MHBackgroundService.MHLauncher.sendSignal(LocalBooks.REFRESH_BOOK_ENTRY, iBookListEntry, MHSystem.MHResources.TASK_BOOKS_LIST);
				}
				else if(dict.has(NEWUPDATE_KEY)) {
					newUpdateCheck = (String)dict.get(NEWUPDATE_KEY);
					if(newUpdateCheck.length() > 0) {
						if(newUpdateCheck.equals("LATER"))
							bookUpdateInfo.setComeBackInSecs((float)TIMEPERIOD2COMEBACK_LATER);
						else {
							// A non-numeric answer makes Long.valueOf throw, which the catch below
							// handles like a connection error. A value of 0 or less leaves no flag
							// set and keeps the one-day wait.
							Long		ts = Long.valueOf(newUpdateCheck);
							if(ts > 0) {
								//NEW UPDATE AVAIABLE
								//store time stamp as requested by the server
								iCurrentUpdateSec = ts;
								iBookListEntry.iFlags |= MHMetadata.BookListEntry.UPDATE_AVAILABLE;
								bookUpdateInfo.setComeBackInSecs(Integer.MIN_VALUE);
								}	}
						}	}	}
			else {
				//connection Error
				//come back later
				bookUpdateInfo.setComeBackInSecs((float)randomizeSecs + TIMEPERIOD2COMEBACK_AFTER_ERROR);
			}	}
		catch(Exception e) {
			//connection Error
			//come back later
			synchronized (iThisThread) {
				iCurrentReq = null;
			}
			bookUpdateInfo.setComeBackInSecs((float)randomizeSecs + TIMEPERIOD2COMEBACK_AFTER_ERROR);
		}
		iLastUpdateCheck = MHUtils.MHDate.timeIntervalSince1970();	}
	
	/**
	 * Always returns true, so after a new revision the loop in run removes the bundles and
	 * bookmark and exits. If the new revision's zip is already on disk, the flag is cleared and no
	 * dialog is shown. Otherwise the UI is told which kind of update to offer.
	 */
	private boolean processNewRevisionAvailable(BookUpdateInfo		lastCheck) {
		
		if(lastCheck.iNewRevisionID != null && lastCheck.iNewRevisionID.equals(iBookListEntry.bookID) == false) {
			
			String		downloadedBookPath = MHUrlBuilder.getBookFullFileName(lastCheck.iNewRevisionID);
			
			if((new File(downloadedBookPath)).exists() == true)
				iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE;
			else
				iBookListEntry.iNewBookID = lastCheck.iNewRevisionID;
				}
		
		if((iBookListEntry.iFlags & MHMetadata.BookListEntry.NEW_REVISION_AVAILABLE) != 0) {
			//signal user new book available
			int			callbackAction = MHDialogs.UPDATE_NOW;
			if(iBookListEntry.iNewBookID != null) {
				String		newBookMainVersion = MHUrlBuilder.bookIDWithoutMinorRevisionNumber(iBookListEntry.iNewBookID);
				
				// Same ID once the minor revision number is removed means a minor update.
				// Otherwise it is a full update. UPDATE_NOW is used when no new book ID is known.
				callbackAction = MHUrlBuilder.bookIDWithoutMinorRevisionNumber(iBookListEntry.bookID).equals(newBookMainVersion) ? MHDialogs.MINOR_UPDATE_AVAILABLE : MHDialogs.UPDATE_AVAILABLE;	}
			MHSystem.UIThreadMessageHandler.sendMessageWithData(callbackAction, iBookListEntry);	}
		
		return true;	}
	private void setTimestamp(Date		httpResTimeStamp){
		
		String		bookPath = MHArchive.getArchiveForBookId(iBookListEntry.shortBookId()).getFileName();
		long		accessTime = MHUtils.MHDate.timeIntervalSince1970();
		// Prefers the HTTP response date and falls back to iCurrentUpdateSec when the response had
		// none.
		long		modificationTime = (httpResTimeStamp != null ? MHUtils.MHDate.timeIntervalSince1970(httpResTimeStamp) : iCurrentUpdateSec);
		
		MHSystem.MHFile.setLastAccessGmt(accessTime, modificationTime, bookPath);
		MHSystem.MHFile.setLastAccessGmt(accessTime, modificationTime, LocalBooks.BookListEntry.getInfoFullFilename(iBookListEntry.shortBookId()));
		}
	private void notifyWithRemovedFiles(String deletedFiles)		{
		
		HashMap<String, Object>			data = new HashMap<String, Object>();
		data.put("list", deletedFiles == null ? null : (Object)deletedFiles);
		data.put("id", iBookListEntry);
		MHSystem.UIThreadMessageHandler.sendMessageWithData(LocalBooks.UPDATE_BOOK_FINISHED, data);	}
	/**
	 * Returns null without touching any flag when there are no bundles. Otherwise
	 * UPDATE_IN_PROGRESS is set while MHIndexedZipArchiveUpdate applies the bundles. Its error
	 * comes back through bookmark.iErr, which is taken and cleared here. A cancelled worker also
	 * yields null.
	 */
	private MHUtils.MHError updateFromDownloadedZips(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark) {
	
		MHUtils.MHError					err = null;
		
		if(iUpdateBundleNames.size() > 0) {
			iBookListEntry.iFlags |= MHMetadata.BookListEntry.UPDATE_IN_PROGRESS;
			//use existing code to update books
			MHArchive			mhArchive = MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
			
			if(mhArchive == null)
				err = MHUtils.MHError.get("Update", 1, "Archive object not found");
			else if(iMHThreadCtrlFlag.cancelled() == false) {
				bookmark.iCurrentTimestamp = iCurrentUpdateSec;
				MHIndexedZipArchiveUpdate.updateFromZips((MHZipArchive)mhArchive.implementation(), iUpdateBundleNames, MHUrlBuilder.updateBooksPath(), bookmark);
				err = bookmark.iErr;
				bookmark.iErr = null;	}
			
			iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.UPDATE_IN_PROGRESS;
			}
		
		return err;	}
	
	/**
	 * Blocks the caller until run has stopped. It needs iThisThread to be set, because it
	 * synchronizes on it, so it can be called only after start. ABORT_REQUEST stays set for the
	 * whole wait.
	 */
	public void abort() {
		iBookListEntry.iFlags |= MHMetadata.BookListEntry.ABORT_REQUEST;	// aborted by user
		synchronized (iThisThread) {
			if(iCurrentReq != null)
				iCurrentReq.abort(); 
			if(iMHHttpDownloadWorker != null)
				iMHHttpDownloadWorker.abort();
			}
		iMHThreadCtrlFlag.cancel();
		iMHThreadCtrlFlag.wakeup();
		iMHThreadCtrlFlag.waitIfnotStopped();
		iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.ABORT_REQUEST;	
		}
	
	public void removeAllFiles() {
		Assert.assertTrue("Update worker must be stopped before removeAllFiles", !isRunning());
		removeAllFilesFor(iBookListEntry.bookID);
	}
	
	/**
	 * Registers the archive and SQL objects for the book whatever stage the update is in, but
	 * resumes only when both the book zip and its info file exist. It reloads the bundles and the
	 * bookmark, reports deleted files left by a cancelled install, and finishes an install that
	 * stopped at stage 4.
	 */
	private boolean prologue(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark) {
		
		boolean					resume = false;
		String					bookID =  iBookListEntry.shortBookId();
		String					bookPath =  MHUrlBuilder.getBookFullFileName(bookID);
		
		MHArchive				mhArchive = MHArchive.addZipForBookId(bookID, bookPath);	//ensure we have MHZipArchive object for whatever stage of update we are
		BooksSql.getOrCreateSqlFor(bookID);
		if(new MHSystem.MHFile(bookPath).exists()) {
			MHSystem.MHFile					bookInfoFile = new MHSystem.MHFile(LocalBooks.BookListEntry.getInfoFullFilename(iBookListEntry.shortBookId()));
			if(bookInfoFile.exists() == true) {
				iUpdateBundleNames = scanUnfinishedUpdates(bookmark);
				if(bookmark.iDeletedFiles != null) {
					notifyWithRemovedFiles(bookmark.iDeletedFiles);
					bookmark.iDeletedFiles = bookmark.iDeletedFiles = null;
					}
				// With no resumed request, the info file's modification time (set by setTimestamp)
				// becomes the time sent to the server. loadBookmark may already have set it from
				// the saved request.
				if(iCurrentUpdateSec <= 0 || bookmark.iStage == 0) {
					iCurrentUpdateSec = bookInfoFile.lastModificationGmt();
					}
				if(bookmark.iStage == 4) {	// interrupted during install, finish it
					iBookListEntry.iFlags |= MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;
					BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
					mhArchive.lock();
					{	boolean				opened;
						opened = mhArchive.opened();
						mhArchive.close();
						installUpdate(bookmark, mhArchive);
						if(opened) {
							try {
								mhArchive.open();
							} catch (Exception ex) {
								MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), ex.getLocalizedMessage());
							}
						}
					}
					iBookListEntry.iFlags &= ~MHMetadata.BookListEntry.INSTALLATION_IN_PROGRESS;
					mhArchive.unlock();
					BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);	}
				iBookListEntry.iNewBookID = null;
				resume = true;	}	}		
		
		return resume;	}
	/**
	 * Without a persisted bookmark, every bundle found is deleted and the list comes back empty.
	 * Otherwise the names are sorted in descending order; the two-digit index makes text order
	 * equal numeric order. E.g. u00, u01, u02 become u02, u01, u00, and a trailing u00 is then
	 * deleted, leaving u02 and u01.
	 */
	private Vector<String> scanUnfinishedUpdates(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark) {
		
		String										updateBooksDirPath = MHUrlBuilder.updateBooksPath();
		File											allFilesPath = new File(updateBooksDirPath);
		FilenameFilter					filter = new MHSystem.RegexFileFilter(iBookListEntry.bookID.concat(updateExtRegex));		
		String[]									allFiles = allFilesPath.list(filter);
		int											i;
		Vector<String>		scanned = new Vector<String>(allFiles != null && allFiles.length > 0 ? allFiles.length : 1);
		boolean				retryFromBeggining = true;
		
		if(allFiles != null && allFiles.length > 0) {
			for(i = 0; i < allFiles.length; i++)
				scanned.add(allFiles[i]);	}
		if(loadBookmark(bookmark))	//persisted bookmark exists, keep the downloaded updates
			retryFromBeggining = false;
		
		if(retryFromBeggining) {
			//clear
			removeUpdateZips(scanned, updateBooksDirPath);
			}
		else {
			// newest bundle first
			Collections.sort(scanned, new Comparator<String>() {
				@Override
				public int compare(String first, String second) {
					return first.compareTo(second) > 0 ? -1 : 1;
				}
			});
			if(scanned.size() > 0) {
				String						lastUpdate;
				i = scanned.size() - 1;
				lastUpdate = scanned.elementAt(i);
				
				if(lastUpdate.endsWith(String.format(".u%02d", 0))) {
					String					updatePath = updateBooksDirPath.concat(lastUpdate);
					
					(new MHSystem.MHFile(updatePath)).delete();
					scanned.removeElementAt(i);	}		}		}
		
		return scanned;	}
	/**
	 * Reads bookID.ubm from the persistent store. The stage is 0 when the file or the value is
	 * missing, and in that case the other fields are left as they were. Returns true only for a
	 * nonzero stage.
	 */
	private boolean loadBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark) {
		
		String								bookmarkURL = MHUrlBuilder.getPersistentStoreDirPath();
		Map<String, Object>	bookmarkDict = null;
		
		bookmarkDict = MHJSON.loadMapFrom((bookmarkURL + (String.format("%s.ubm", iBookListEntry.bookID))), false);
		bookmark.iStage = 0;
		
		if(bookmarkDict != null) {
			Object						obj;
			int							limit;
			
			obj = bookmarkDict.get(ZipUpdateBookmarkKeys[STAGE]);
			bookmark.iStage = obj instanceof Number ? ((Number)obj).intValue() : 0;
			if(bookmark.iStage != 0) {
				bookmark.iLastFile = (String)bookmarkDict.get(ZipUpdateBookmarkKeys[LASTFILE]);
				bookmark.iLastEntry = (String)bookmarkDict.get(ZipUpdateBookmarkKeys[LASTENTRY]);
				bookmark.iLastHttpRequestTimeInSec = (String)bookmarkDict.get(ZipUpdateBookmarkKeys[LASTHTTPREQUEST]);
				bookmark.iDeletedFiles = (String)bookmarkDict.get(ZipUpdateBookmarkKeys[DELETEDFILES]);
				// A saved request such as "time=1500" gives iCurrentUpdateSec 1500. If it has no
				// '=' or nothing after it, the request is dropped and the separately saved
				// iCurrentUpdateSec is used.
				limit = bookmark.iLastHttpRequestTimeInSec != null ? bookmark.iLastHttpRequestTimeInSec.indexOf("=") : -1;
				if(limit > -1 && limit < bookmark.iLastHttpRequestTimeInSec.length() - 1) {
					iCurrentUpdateSec = Integer.valueOf(bookmark.iLastHttpRequestTimeInSec.substring(limit + 1));
				}else {
					bookmark.iLastHttpRequestTimeInSec = bookmark.iLastHttpRequestTimeInSec = null;
					obj = bookmarkDict.get(ZipUpdateBookmarkKeys[CURRENTUPDATESEC]);
					if(obj instanceof Number)
						iCurrentUpdateSec = ((Number)obj).longValue();
					}		}	}
		bookmark.iCurrentTimestamp = iCurrentUpdateSec;
				
		return (bookmark.iStage != 0 ? true : false);	}
	/**
	 * The stage and iCurrentUpdateSec are always written. The last file, entry and deleted files
	 * are written only when set. The request string is written only while a download retry is
	 * pending, so loadBookmark rebuilds it only for a retry.
	 */
	private void storeBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark) {
		
		HashMap<String, Object> bookmarkDict = new  HashMap<String, Object>(4);
		String								statePath = MHUrlBuilder.getPersistentStoreDirPath();
		
		bookmarkDict.put(ZipUpdateBookmarkKeys[STAGE], bookmark.iStage);
		if(bookmark.iLastFile != null)
			bookmarkDict.put(ZipUpdateBookmarkKeys[LASTFILE], bookmark.iLastFile);
		if(bookmark.iLastEntry != null)
			bookmarkDict.put(ZipUpdateBookmarkKeys[LASTENTRY], bookmark.iLastEntry);
		if(flags.iLastDownloadFinishedWithError) {
			Assert.assertTrue("bookmark->iLastHttpRequestTimeInSec must not be nil", bookmark.iLastHttpRequestTimeInSec != null);
			bookmarkDict.put(ZipUpdateBookmarkKeys[LASTHTTPREQUEST], bookmark.iLastHttpRequestTimeInSec);
		}
		if(bookmark.iDeletedFiles != null)
			bookmarkDict.put(ZipUpdateBookmarkKeys[DELETEDFILES], bookmark.iDeletedFiles);
		bookmarkDict.put(ZipUpdateBookmarkKeys[CURRENTUPDATESEC], iCurrentUpdateSec);
		
		MHJSON.saveMapTo((Map<String, Object>) bookmarkDict, (statePath + (String.format("%s.ubm", iBookListEntry.bookID))));	}
	/**
	 * Resets the in-memory bookmark only. removeBookmark deletes the file.
	 */
	private void clearBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark) {
		bookmark.iStage = 0;	
		bookmark.iLastFile = bookmark.iLastFile = null;
		bookmark.iLastEntry = bookmark.iLastEntry = null;
		bookmark.iLastHttpRequestTimeInSec = bookmark.iLastHttpRequestTimeInSec = null;
		bookmark.iDeletedFiles = bookmark.iDeletedFiles = null;
		bookmark.iErr = bookmark.iErr = null;
	}
	/**
	 * Setting stage 4 first means that a cancelled install keeps stage 4. run then persists it and
	 * prologue finishes the install on the next start. While installing, this worker is the
	 * archive's observer and delegate, so the unpack and overwrite callbacks above are invoked. An
	 * install exception becomes error 266. Success resets the stage to 0 and, for the current
	 * book, runs housekeeping on the unpack directory.
	 */
	private MHUtils.MHError installUpdate(MHIndexedZipArchiveUpdate.ZipUpdateBookmark		bookmark, MHArchive		mhArchive) {
		
		MHUtils.MHError					err = null;
		
		bookmark.iStage = 4;
		if(iMHThreadCtrlFlag.cancelled() == false) {
			MHZipArchive	zipArchive = (MHZipArchive)mhArchive.implementation();
			zipArchive.observer = this;
			zipArchive.delegate = this;
			LocalBooks iLocalBooks = LocalBooks.iLocalBooks;
			try {
				iLocalBooks.install(iBookListEntry.shortBookId());
			}
			catch (Exception e) {
				err = MHUtils.MHError.get("Update", 266, e.getLocalizedMessage());
			}
			zipArchive.observer = null;
			zipArchive.delegate = null;
			if(err == null) {
				bookmark.iStage = 0;
				synchronized (iLocalBooks.getBooksUrlBuilder()) {
					if(iBookListEntry.isCurrentBook()) {
						String bookId = iBookListEntry.shortBookId();
						String httpRootDir = MHUrlBuilder.getUnpackDirFor(bookId);
						
						try {
							iLocalBooks.houseKeepingOnUnpack(bookId	, httpRootDir);
						}
						catch (Exception e) {
						}
					}
				}
			}
		}
		return err;	}
	/**
	 * Deletes every bundle, the partial download and the bookmark of the given book. Callers stop
	 * the worker first, as removeAllFiles asserts.
	 */
	public static void removeAllFilesFor(String	longBookID)  {
		
		String			updateBundlePath = MHUrlBuilder.updateBooksPath();
        File            allFilesPath = new File(updateBundlePath);
        FilenameFilter	filter = new MHSystem.RegexFileFilter(longBookID.concat(BookUpdateWorkerThread.updateExtRegex));		
        String[]		allFiles = allFilesPath.list(filter);
		
        if(allFiles != null && allFiles.length > 0) {
            Vector<String>		namesMap = new Vector<String>(allFiles.length);
        	
            for(int i=0; i < allFiles.length; i++)
            	namesMap.add(allFiles[i]);
            removeUpdateZips(namesMap, updateBundlePath);

        }
		
		//remove partial download upart file part 
		String				partialUPartPath = String.format("%s%s%s", updateBundlePath, longBookID, ".upart");
		(new MHSystem.MHFile(partialUPartPath)).delete();

		removeBookmark(longBookID);
	}
	private static void removeBookmark(String	longBookId) {
		
		String								bookmarkURL;
		
		bookmarkURL = MHUrlBuilder.getPersistentStoreDirPath() + String.format("%s.ubm", longBookId);
		(new MHSystem.MHFile(bookmarkURL)).delete();
	}

	/**
	 * Empties the passed vector too, so iUpdateBundleNames is empty after each call with it.
	 */
	private static void removeUpdateZips(Vector<String>	vec, String	dirPath) {
		String		fileName;
		
		for(String dir: vec) {
			fileName = dirPath.concat(dir);
			(new MHSystem.MHFile(fileName)).delete();	}
		vec.clear();	}
	/**
	 * Carries one check's result from checkForUpdate to the loop: the wait before the next check,
	 * and any new revision ID.
	 */
	static class BookUpdateInfo {
		private long				iComeBackInMiliSecs = 0L;
		String						iNewRevisionID = null;
		
		long comeBackInMiliSecs()			{	return iComeBackInMiliSecs;	}
		long comeBackInSecs()				{	return iComeBackInMiliSecs / 1000L;	}
		/**
		 * Truncates to whole milliseconds, e.g. 60 s gives 60000.
		 */
		void setComeBackInSecs(float secs)	{	iComeBackInMiliSecs = (long)(1000.0f * secs);	}
	}
	/**
	 * Written by the download callback thread and read by the loop.
	 */
	private static class Flags {
		boolean					iLastDownloadFinishedWithError;
		int									iErrorRetryCount;
	}
	private String getNextUpdateBundleExtension() {
		//the newest bundle is first; its extension ends with a two digit index, the next bundle gets index + 1
		int				extIdx;
		
		if(iUpdateBundleNames.size() > 0) {
			String		ext = iUpdateBundleNames.get(0);
			extIdx = ext.length();
			extIdx -= 2;
			// E.g. with "bookID.u03" newest, "03" gives 3 and the result is ".u04". With an empty
			// list the result is ".u01".
			extIdx = Integer.valueOf(ext.substring(extIdx)).intValue() + 1;	}
		else
			extIdx = 1;
		
		return String.format(".u%02d", extIdx);	}
}
