/*
 * Runs as a background service task that keeps one BookUpdateWorkerThread per local book eligible
 * for updates. A book is eligible when runUpdate4All() is 1 or the low bit of its
 * configurationFlags is set. runTask() gives its thread a looper and registers BooksUpdateHandler
 * as callback of the book-list worker, then services messages until cancelled. Those messages
 * start, restart or drop workers through updateState() and revisitWorkers(). iBooksToUpdate is
 * shared between the looper thread and the static helpers, and every access synchronizes on it.
 * The static helpers find the running instance through booksUpdate() and do nothing when there is
 * none.
 */
package net.pritenia.drcompanion.persistence;

import java.util.Vector;

import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUtils.MHBundle;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHServiceBinder.MHRunServiceWithCallback;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.sal.MHSystem.MHHandler;
import net.pritenia.adaptation.sal.MHSystem.MHMessage;
import net.pritenia.adaptation.sal.MHSystem.MHResources;
import net.pritenia.adaptation.sal.MHSystem.MHThread;
import net.pritenia.adaptation.uial.MHDialogs.MHAlertHandle;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.ui.BooksListViewActivity;

public class BooksUpdate extends MHServiceBinder.MHRunServiceWithCallback
{
	public static class BooksUpdateHandler extends MHHandler
	{
		BooksUpdate iParent;
				
		public BooksUpdateHandler(BooksUpdate aParent)
		{
			iParent = aParent;
		}
		
		/**
		 * Runs on the looper thread set up in runTask(); every message is reported as unhandled by
		 * returning false.
		 */
		public boolean handleMHMessage(MHMessage aMessage)
		{
			switch(aMessage.what())
			{
			case MHSystem.MSG_UPDATESTATE:
				// A payload that is not a BookListEntry becomes null, which makes updateState()
				// re-check every worker.
				iParent.updateState(aMessage.getObj() instanceof BookListEntry ? (BookListEntry)aMessage.getObj() : null);
				break;
			case MHSystem.MSG_STOPLOOPER:
				MHThread.currentMHThread().exitLooper();
				break;
			case LocalBooks.FINISHED:
				iParent.revisitWorkers();
				break;
			}
			return false;
		}
	}
	
	/**
	 * Reacts only when which is -1; it starts downloading the book and opens the book list screen.
	 */
	public static class UpdateHandle implements MHAlertHandle 
	{
		BookListEntry iBookEntry;
		MHViewActivity iMainView;
		public UpdateHandle(final MHViewActivity aMainView, final BookListEntry aBookEntry)
		{
			iBookEntry = aBookEntry;
			iMainView = aMainView;
		}
		public void alertView(Object sender, int which) 
		{
			if (which == -1)
			{	
				// When a newer book ID is known, the download targets a fresh entry for that ID,
				// and the old entry's link to it is cleared.
				if (iBookEntry.iNewBookID != null)
				{
					final BookListEntry entry = iBookEntry;
					iBookEntry = new LocalBooks.BookListEntry(iBookEntry.iNewBookID);
					entry.iNewBookID = null;
				}
				iBookEntry.iFlags |= BookListEntry.BOOK_UPDATE_AUTODOWNLOAD;
				RemoteBooks remote = RemoteBooks.iRemoteBooks;
				MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
				// Reuses the binder's existing download worker, or registers one if none exists.
				RemoteBooks.BooksBckgrWorker.BooksDownload loader = remote.getBookDownloadWorker(binder);
				if (loader == null)
					loader = remote.registerBookDownloadWorkerWith(binder, null);
				loader.startDownloading(iBookEntry);
				MHLauncher.startSubActivityForResult(iMainView, BooksListViewActivity.class, 8, null);
			}
		}
	}
	
	/**
	 * One worker per book ID; guarded by synchronizing on the vector itself.
	 */
	Vector<BookUpdateWorkerThread> iBooksToUpdate = new Vector<BookUpdateWorkerThread>(4);
	/**
	 * Non-null only while runTask() is servicing its looper; sendMHmessage() and wakeup() post
	 * through it.
	 */
	BooksUpdateHandler iHandler = null;
		
	public BooksUpdate(MHHandler aHandler)
	{
		super(aHandler, -1);
	}
	
	/**
	 * The aborted worker stays in iBooksToUpdate. Files are deleted through the worker when one
	 * was found, otherwise by book ID, so clearing works even when no update task is running.
	 */
	public static BookUpdateWorkerThread abortWorkerFor(String aBookID, boolean aClearAllFiles)
	{
		BookUpdateWorkerThread worker = null;
		BooksUpdate updater = booksUpdate();
		if (updater != null)
		{			
			worker = updater.abortWorkerFor(aBookID);			
			if (worker != null && aClearAllFiles)
			{
				worker.removeAllFiles();
				aClearAllFiles = false;
			}
		}			
		if (aClearAllFiles)
			BookUpdateWorkerThread.removeAllFilesFor(aBookID);
		return worker;
	}

	/**
	 * True if any worker's entry carries UPDATE_IN_PROGRESS; false when no update task is
	 * registered.
	 */
	public static boolean anyUpdateinProgress()
	{
		boolean anyInProgress = false;
		BooksUpdate updater = booksUpdate();
		if (updater != null)
		{
			synchronized(updater.iBooksToUpdate)
			{
				for (BookUpdateWorkerThread worker : updater.iBooksToUpdate)
					if ((worker.iBookListEntry.iFlags & BookListEntry.UPDATE_IN_PROGRESS) != 0)
					{
						anyInProgress = true;
						break;
					}
			}
		}
		return anyInProgress;
	}
	
	/**
	 * Returns null when no task is registered under TASK_BOOKS_UPDATE.
	 */
	public static BooksUpdate booksUpdate()
	{
		return (BooksUpdate)MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(MHResources.TASK_BOOKS_UPDATE);
	}
	
	public static void dropNewRevisionFlagForBookWithNewBookID(String aNewBookID)
	{
		BooksUpdate updater = booksUpdate();
		if (updater != null)
			updater._dropNewRevisionFlagForBookWithNewBookID(aNewBookID);
	}

	// drops every worker whose entry lost the 0x2000 mark
	private void removeUploadsOfRemovedBooks()
	{
		synchronized(iBooksToUpdate)
		{
			// Removing at i shifts later workers down, so i-- and --sz keep the walk correct. With
			// [A, B, C] and B unmarked, B is removed, i returns to 1 for C, and sz becomes 2.
			int sz = iBooksToUpdate.size();
			for (int i = 0; i < sz; ++i)
			{
				BookUpdateWorkerThread worker = iBooksToUpdate.get(i);
				if ((worker.iBookListEntry.iFlags & BookListEntry.BOOK_IN_LOCALLIST) == 0)
				{
					worker.abort();
					worker.removeAllFiles();
					iBooksToUpdate.removeElementAt(i--);
					--sz;
				}
			}
		}
	}
	
	/**
	 * Returns the running worker for the book, a newly started one if it had stopped, or null if
	 * the book has no worker.
	 */
	public static BookUpdateWorkerThread restartWorkerFor(String aBookID)
	{
		BookUpdateWorkerThread worker = null;
		BooksUpdate updater = booksUpdate();
		if (updater != null)
		{			
			worker = updater._restartWorkerFor(aBookID);
		}		
		return worker;
	}
	
	/**
	 * Returns the worker's own entry object, so flag changes made through it are seen by the
	 * worker.
	 */
	public static BookListEntry retainUpdatedBookEntryFor(String aBookID)
	{
		BookListEntry entry = null;
		BooksUpdate updater = booksUpdate();
		if (updater != null)
		{
			BookUpdateWorkerThread worker = updater.retainBookUpdateWorkerThreadFor(aBookID);
			if (worker != null)
				entry = worker.iBookListEntry;
		}
		return entry;
	}
	
	/**
	 * Re-syncs workers with the current local book list, marking each kept worker again. Starts
	 * are staggered: the first waits 0, the second 4000 and the third 8000, passed to waitFor.
	 */
	private void revisitWorkers()
	{		
		// clear the keep mark; workers left unmarked are dropped in removeUploadsOfRemovedBooks()
		synchronized (iBooksToUpdate)
		{
			for (BookUpdateWorkerThread updater : iBooksToUpdate)
			{
				updater.iBookListEntry.iFlags &= ~BookListEntry.BOOK_IN_LOCALLIST; 
			}
		}
		int intervalBetweenStarts = 0;
		Vector<BookListEntry> books;		
		LocalBooks bks = LocalBooks.iLocalBooks;
		// Copies the book list under its own lock, so that lock is not held during the waits
		// below.
		synchronized(bks.getBooksList())
		{
			books = new Vector<BookListEntry>((Vector) bks.getBooksList());
		}
						
		// Read once, so one pass uses one eligibility rule throughout.
		int update4all = MHCustomisation.runUpdate4All();
		synchronized (iBooksToUpdate)
		{
			int len = iBooksToUpdate.size(), bklen = books.size(); 
			for (int bi = 0; bi < bklen; ++bi)
			{
				BookListEntry bk = books.get(bi);
				int i = 0;
				boolean flagSet = false;
				for (; i < len; ++i)
				{
					BookUpdateWorkerThread worker = iBooksToUpdate.get(i); 
					// Matches by identity or by book ID, so a replaced entry object for the same
					// book still finds its worker.
					if (worker.iBookListEntry == bk || worker.iBookListEntry.bookID.equals(bk.bookID))									
					{
						// An ineligible book's worker is left unmarked here, so it is dropped
						// after the loop.
						if (update4all == 1 || (bk.configurationFlags & 1) != 0)
						{
							worker.iBookListEntry.iFlags |= BookListEntry.BOOK_IN_LOCALLIST;
							if (worker.isRunning() == false)
							{
								// This wait runs while iBooksToUpdate is locked, so other callers
								// of that lock block until it ends.
								if (intervalBetweenStarts > 0)
									iThreadCtrlFlag.waitFor(intervalBetweenStarts);
								// A stopped worker is replaced in its slot, except when a newer
								// revision is flagged; that worker stays marked but is not
								// restarted.
								if (iThreadCtrlFlag.cancelled() == false && (worker.iBookListEntry.iFlags & BookListEntry.NEW_REVISION_AVAILABLE) == 0)
								{
									intervalBetweenStarts += 4*1000;
									iBooksToUpdate.set(i, BookUpdateWorkerThread.startUpdateWorkerThreadFor(worker.iBookListEntry));
								}
							}
						}
						flagSet = true;
						break;
					}
					if (iThreadCtrlFlag.cancelled())
						break;
				}
				if (flagSet == false && (update4all == 1 || (bk.configurationFlags & 1) != 0))
				{
					if (iThreadCtrlFlag.cancelled())
					{
						break;
					}
					// An eligible book with a new revision and no worker is skipped unmarked, so
					// no worker is created for it.
					if ((bk.iFlags & BookListEntry.NEW_REVISION_AVAILABLE) != 0)
					{
						continue;
					}
					bk.iFlags |= BookListEntry.BOOK_IN_LOCALLIST;
					if (intervalBetweenStarts > 0)
						iThreadCtrlFlag.waitFor(intervalBetweenStarts);
					intervalBetweenStarts += 4*1000;						
					// no worker, start a new one
					BookUpdateWorkerThread worker = BookUpdateWorkerThread.startUpdateWorkerThreadFor(bk);
					iBooksToUpdate.add(worker);
				}
				if (iThreadCtrlFlag.cancelled())
				{
					break;
				}
			}
		}
		// Runs after the list lock is released and drops every worker not marked above; after a
		// stop, books not visited are unmarked but not removed, so nothing is dropped.
		if (iThreadCtrlFlag.cancelled() == false)
			removeUploadsOfRemovedBooks();
	}
	
	public static void sendMHmessage(int aWhat, Object aArg) 
	{
		BooksUpdate iRunning = booksUpdate();
		if (iRunning != null && iRunning.iHandler != null)
		{
			MHMessage msg = iRunning.iHandler.obtainMHMessage(aWhat, aArg, 0);					
			iRunning.iHandler.sendMHMessage(msg);
		}
	}
	
	@Override
	public String getLabel()
	{
		return null;
	}

	/**
	 * Replaces a stopped worker in the same slot unless the task is being cancelled; only the
	 * first worker matching the ID is considered.
	 */
	private BookUpdateWorkerThread _restartWorkerFor(String aBookID)
	{
		BookUpdateWorkerThread worker = null;
		synchronized (iBooksToUpdate)
		{
			int len = iBooksToUpdate.size();
			for (int i = 0; i < len; ++i)
			{
				BookUpdateWorkerThread updater = iBooksToUpdate.get(i);
				if (updater.iBookListEntry.bookID.equals(aBookID))
				{
					// If cancelled, the stopped worker itself is returned.
					if (updater.isRunning() == false && iThreadCtrlFlag.cancelled() == false)
					{
						iBooksToUpdate.set(i, BookUpdateWorkerThread.startUpdateWorkerThreadFor(updater.iBookListEntry));
					}						
					worker = iBooksToUpdate.get(i);
					break;
				}
			}
		}
		return worker;
	}

	/**
	 * With a book, starts, restarts or drops only that book's worker. With null, drops every
	 * ineligible worker and starts nothing.
	 */
	private void updateState(BookListEntry aUpdateFor)
	{
		int update4all = MHCustomisation.runUpdate4All();
		synchronized (iBooksToUpdate)
		{
			// Starting as true for null stops the final add from running, and from reading
			// aUpdateFor.
			boolean flagSet = aUpdateFor == null;
			for (int i = 0; i < iBooksToUpdate.size(); ++i)
			{
				BookUpdateWorkerThread worker = iBooksToUpdate.get(i);
				if (aUpdateFor != null)
				{
					if (worker.iBookListEntry.bookID.equals(aUpdateFor.bookID))
					{
						if (update4all != 1 && (aUpdateFor.configurationFlags & 1) == 0)
						{
							worker.abort();
							worker.removeAllFiles();
							// i-- keeps the index on the worker that shifted into slot i after the
							// removal.
							iBooksToUpdate.removeElementAt(i--);
						}
						else
						{
							if (worker.isRunning() == false && iThreadCtrlFlag.cancelled() == false && (aUpdateFor.iFlags & BookListEntry.NEW_REVISION_AVAILABLE) == 0)
							{
								iBooksToUpdate.set(i, BookUpdateWorkerThread.startUpdateWorkerThreadFor(aUpdateFor));
							}
						}
						flagSet = true;
						break;
					}
				}
				if (aUpdateFor == null && update4all != 1 && (worker.iBookListEntry.configurationFlags & 1) == 0)
				{
					worker.abort();
					worker.removeAllFiles();
					iBooksToUpdate.removeElementAt(i--);
				}
			}
			// Reached only for a book with no worker; its new worker is appended if the book is
			// eligible.
			if (flagSet == false && (update4all == 1 || (aUpdateFor.configurationFlags & 1) != 0))
			{
				iBooksToUpdate.add(BookUpdateWorkerThread.startUpdateWorkerThreadFor(aUpdateFor));
			}
		}
	}
	
	/**
	 * Aborts the first worker matching the ID but leaves it in the list; returns null if none
	 * matches.
	 */
	public BookUpdateWorkerThread abortWorkerFor(String aBookID)
	{
		BookUpdateWorkerThread worker = null;
		synchronized (iBooksToUpdate)
		{
			for (BookUpdateWorkerThread bookWrk : iBooksToUpdate)
			{				
				if (bookWrk.iBookListEntry.bookID.equals(aBookID))
				{					
					worker = bookWrk;
					worker.abort();
					break;
				}
			}
		}
		return worker;
	}

	/**
	 * Only the first worker whose entry points to the given newer ID is updated; both its flag and
	 * its link are cleared.
	 */
	private void _dropNewRevisionFlagForBookWithNewBookID(String aNewBookID)
	{
		synchronized(iBooksToUpdate)
		{
			int sz = iBooksToUpdate.size();
			for (int i = 0; i < sz; ++i)
			{
				BookUpdateWorkerThread worker = iBooksToUpdate.get(i);
				if (worker.iBookListEntry.iNewBookID != null && worker.iBookListEntry.iNewBookID.equals(aNewBookID))
				{
					worker.iBookListEntry.iFlags  &= ~BookListEntry.NEW_REVISION_AVAILABLE;
					worker.iBookListEntry.iNewBookID = null;
					break;
				}
			}
		}
	}
	
	private BookUpdateWorkerThread retainBookUpdateWorkerThreadFor(String aBookID)
	{
		BookUpdateWorkerThread woker = null;
		synchronized (iBooksToUpdate)
		{
			for (BookUpdateWorkerThread bookWrk : iBooksToUpdate)
			{				
				if (bookWrk.iBookListEntry.bookID.equals(aBookID))
				{
					woker = bookWrk;
					break;
				}
			}
		}
		return woker;
	}
	
	/**
	 * The loop is set up only if no stop was signalled, runUpdate4All() is not 2, and the list is
	 * multi-book or runUpdate4All() is 1. Otherwise the task just signals that it has stopped.
	 */
	public void runTask(int aTaskParam, MHBundle aBundle) throws Exception
	{
		int update4all = MHCustomisation.runUpdate4All();
		LocalBooks bks = LocalBooks.iLocalBooks; 
		if (iThreadCtrlFlag.stopNotifySent() == false && update4all != 2 && (bks.isMultiBook() || update4all == 1))
		{				
			MHThread current = MHThread.currentMHThread();
			current.createLooper();		
			
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			MHRunServiceWithCallback intf = bks.getBookListWorker(binder);
			// Created after createLooper() on this thread and attached to the book-list worker.
			// That worker's LocalBooks.FINISHED then arrives here to trigger revisitWorkers().
			iHandler = new BooksUpdateHandler(this);
			intf.setCallback(iHandler);
			// If the book list is still being built, the revisit waits for its FINISHED message.
			if (intf.isRunning() == false)
			{						
				revisitWorkers();
			}
			// runLooper() returns on MSG_STOPLOOPER; the loop ends only once cancellation is set,
			// so a stray stop message does not end the task.
			do
			{
				current.runLooper();
			}
			while (iThreadCtrlFlag.cancelled() == false);
			
			// Workers are aborted but left in the list.
			for (BookUpdateWorkerThread bkTask : iBooksToUpdate)
			{
				bkTask.abort();
			}
			intf.clearCallback(iHandler);
			// Cleared so sendMHmessage() and wakeup() stop posting to a looper that no longer
			// runs.
			iHandler = null;
			iHandler = null;
			signalFinished();
			iThreadCtrlFlag.stopNnotify();
		}
		else
			iThreadCtrlFlag.stopNnotify();
	}
	
	public boolean stopTask()
	{
		// Cancelling before wakeup ensures the looper sees cancellation once MSG_STOPLOOPER ends
		// runLooper.
		iThreadCtrlFlag.cancel();
		iThreadCtrlFlag.waitFor(1000);
		wakeup();
		return super.stopTask();
	}
	
	public void wakeup()
	{		
		super.wakeup();
		// Read once into a local, so runTask() clearing the field cannot null it between the check
		// and the send.
		BooksUpdateHandler handler = iHandler;
		if (handler != null)
			handler.sendEmptyMHMessage(MHSystem.MSG_STOPLOOPER);
	}
}
