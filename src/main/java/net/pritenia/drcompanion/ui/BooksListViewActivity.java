package net.pritenia.drcompanion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.sal.MHSystem.MHHandler;
import net.pritenia.adaptation.sal.MHSystem.MHMessage;
import net.pritenia.adaptation.sal.MHSystem.MHResources;
import net.pritenia.adaptation.uial.MHTabView;
import net.pritenia.adaptation.uial.MHTabView.MHTabSpec;
import net.pritenia.adaptation.uial.MHTabView.MHTabViewIntf;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.binders.MHBooksListUIbinder;
import net.pritenia.adaptation.uial.binders.MHBooksListUIbinder.MHBooksListUIbinderIntf;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks.BooksBckgrWorker.BooksDownload;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

/**
 * Tab host with two tabs: installed books and the remote store list. Each nested tab activity
 * drives a background worker and receives its results on its own handler. Both tabs reach this
 * host through the static instance to update controls, switch tabs or finish.
 */
@SuppressLint("HandlerLeak")
public class BooksListViewActivity extends MHTabView implements MHTabViewIntf {

	/**
	 * Layout ID of the host, passed to setLayout in create; each nested list has its own ID for
	 * setLayout and bindUI.
	 */
	public static final int ID = 11;

	/**
	 * Set in create and cleared in destroy; LocalList and RemoteList call onRefreshControls,
	 * switchToTab and finish through it, so the host must have been created before those calls
	 * run.
	 */
	static BooksListViewActivity iBooksListViewActivity = null;

	/**
	 * Index 0 is the local list and index 1 the remote list; switchToTab(1) in LocalList.resume
	 * relies on this order.
	 */
	private static MHTabSpec[] iSpecs = {
			new MHTabSpec( LocalList.class, "tab1", MHResources.LOCAL_BOOKS_TITLE ),
			new MHTabSpec( RemoteList.class, "tab2", MHResources.REMOTE_BOOKS_TITLE ) };
	
	/**
	 * Assigned by RemoteList.create and reset to null by RemoteList.destroy, so it holds a handler
	 * only while the remote tab exists.
	 */
	MHHandler iRemoteListHandler = null;

	/**
	 * Lists the books on the device; its contents come from the TASK_BOOKS_LIST background task,
	 * whose worker posts results to LocalListHandler.
	 */
	public static class LocalList extends MHViewActivity implements MHBooksListUIbinderIntf {
		public static final int ID = 10;
		
		/**
		 * The same handler instance is attached in create and resume and detached in destroy, so
		 * the clearCallback call matches the setCallback call.
		 */
		private LocalListHandler iLocalListHandler = new LocalListHandler();

		@Override
		public int viewId() {
			return ID;
		}

		@Override
		public String scopeId() {
			return null;
		}

		/**
		 * Returns 1 when LocalBooks reports single-book mode, else 0.
		 */
		@Override
		public int applicationMode() {
			return LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0;
		}

		@Override
		public void saveState( Map< String, Object > map ) {
		}

		@Override
		public void loadState( Map< String, Object > map ) {
		}

		@Override
		protected void create() throws Exception {
			setLayout( ID );
			bindUI( ID, this );
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			if ( binder == null )
				throw new Exception( "Backgroud service is not found." );
			MHServiceBinder.MHRunServiceWithCallback bw = LocalBooks.iLocalBooks.getBookListWorker( binder );
			bw.setCallback( iLocalListHandler );
			refresh();
		}

		@Override
		public void destroy() {
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			MHServiceBinder.MHRunServiceWithCallback bw = LocalBooks.iLocalBooks.getBookListWorker( binder );
			if ( bw != null )
				bw.clearCallback( iLocalListHandler );
			((MHBooksListUIbinder)iMHUIBinder).destroy();
		}

		@Override
		protected void resume() {
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			MHServiceBinder.MHRunServiceWithCallback bw = LocalBooks.iLocalBooks.getBookListWorker( binder );
			if ( bw == null ) {
				LocalBooks.iLocalBooks.registerBookListWorkerWith( binder, iLocalListHandler );
				bw = LocalBooks.iLocalBooks.getBookListWorker( binder );
			}
			iBooksListViewActivity.onRefreshControls( this, bw.isRunning() );
			if ( RemoteBooks.shouldLaunchBookStoreOnLaunch() ) {
				iBooksListViewActivity.switchToTab( 1 );
			}
		}

		@Override
		public boolean onBookSelected( int cmd, BookListEntry bookListEntry ) {
			switch ( cmd ) {
			case -1:
			case 0:
				if ( !bookListEntry.installing() )
				{
					if ( !bookListEntry.isInstalled() ) {
						LocalBooks.iLocalBooks.runRepairTask( bookListEntry, iLocalListHandler );
						break;
					}
					if ( bookListEntry.isCurrentBook() ) {
						MHLauncher.finish( iBooksListViewActivity, Activity.RESULT_CANCELED );
						break;
					}
					if ( LocalBooks.iLocalBooks.runOpenTask( bookListEntry, MHSystem.MSG_SWITCH_CONTENT, null ) ) {
						MHSystem.UIThreadMessageHandler.sendEmptyMessage( MHSystem.MSG_BOOK_OPEN_START );
						MHLauncher.finish( iBooksListViewActivity, Activity.RESULT_OK );
					}
					break;
				}
				// a book that is still being installed cannot be selected
				return false;
				
			// Removing the open book first clears the stored web view book id, then closes the
			// book and broadcasts MSG_BOOK_CLOSED before the files are removed.
			case 1: {
				if( LocalBooks.iLocalBooks.isCurrentBook( bookListEntry ) )
				{
					WebViewMetadata.clearBookId();
					LocalBooks.iLocalBooks.closeCurrentBook();
					MHSystem.UIThreadMessageHandler.sendEmptyMessage( MHSystem.MSG_BOOK_CLOSED );
				}				
				LocalBooks.iLocalBooks.removeBook( bookListEntry.shortBookId() );
				refresh();
			} break;
			}
			return true;
		}

		@Override
		protected void refresh() {
			((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgSetBooksList( null );
			MHBackgroundService.MHLauncher.startTask( MHResources.TASK_BOOKS_LIST );
			iBooksListViewActivity.onRefreshControls( this, true );
		}

		//======================================
		// MHBooksListUIbinderIntf
		//======================================	
		@Override
		public String getMenuEntryTextNIcon( int[] a_stateInOut, BookListEntry a_bookListEntry,
				int[] a_itemIconInOut ) {
			MHResources res = MHResources.get();
			String text = null;
			if ( a_stateInOut[0] == 0 )
			{
				if( !a_bookListEntry.isCurrentBook() ) {
					if( a_bookListEntry.isInstalled() ) {
						text = String.format( res.getString( MHResources.MENU_BOOK_OPEN ), a_bookListEntry.nameShortSafe() ); 
						a_itemIconInOut[0] = MHResources.MENU_BOOK_OPEN_IC;
					}
					else {
						text = String.format( res.getString( MHResources.MENU_BOOK_REPAIR ), a_bookListEntry.nameShortSafe() ); 
						a_itemIconInOut[0] = MHResources.MENU_BOOK_REPAIR_IC;
					}
				}
				else {
					// the current book can only be removed
					a_stateInOut[0] = 1;
				}
			}
			if ( a_stateInOut[0] == 1 ) {
				// Remove is offered only when REPAIR_ATTEMPT_REQUEST is clear and the book is not in
				// the fixed asset list.
				if( (a_bookListEntry.iFlags & BookListEntry.REPAIR_ATTEMPT_REQUEST) == 0
					&& !a_bookListEntry.isInFixedListInAssets() )
				{
					text = String.format( res.getString( MHResources.MENU_BOOK_REMOVE ), a_bookListEntry.nameShortSafe() ); 
					a_itemIconInOut[0] = MHResources.MENU_BOOK_REMOVE_IC;
				}
			}
			return text;
		}

		@Override
		public String getConfirmationQuestionFor( int cmd, BookListEntry bookListEntry ) {
			String question = null;
			switch ( cmd ) { 
			case 1: {
					MHResources res = MHResources.get();
					question = String.format( res.getString( MHResources.MENU_BOOK_REMOVE_Q )
							, bookListEntry.nameLong != null ? bookListEntry.nameLong : bookListEntry.nameShortSafe() );
				} break;
			}			
			return question;
		}

		/**
		 * SET_LIST replaces the whole list, and REDRAW_BOOK_LIST and REFRESH_BOOK_ENTRY redraw
		 * rows with the message object passed along. FINISHED returns the controls to idle. Every
		 * case returns false.
		 */
		public class LocalListHandler extends MHHandler {
			@Override
			public boolean handleMHMessage( MHMessage a_msg ) {
				switch ( a_msg.what() ) {
				case LocalBooks.SET_LIST:
					Vector< Object > list = (Vector< Object >)a_msg.getObj();
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgSetBooksList( list );
					break;
				case LocalBooks.REDRAW_BOOK_LIST:
				case LocalBooks.REFRESH_BOOK_ENTRY:
					((MHBooksListUIbinder)iMHUIBinder)
					.iUIBinder.bgRefresh( null, -2, a_msg.getObj() );
					break;
				case LocalBooks.FINISHED:
					iBooksListViewActivity.onRefreshControls( LocalList.this, false );
					break;
				default:
					break;
				}
				return false;
			}
		}
	}

	/**
	 * Store list tab. It drives two workers from RemoteBooks, one loading the book list and one
	 * downloading books, and both call back into RemoteListHandler.
	 */
	public static class RemoteList extends MHViewActivity implements MHBooksListUIbinderIntf {
		public static final int ID = 9;
		/**
		 * Set in create, read in resume and destroy, and nulled in destroy after its callback is
		 * removed.
		 */
		RemoteBooks.BooksBckgrWorker.BooksList iBooksListWorker = null;
		private RemoteBooks iRemoteBooks = RemoteBooks.iRemoteBooks;
		private RemoteListHandler iRemoteListHandler = new RemoteListHandler();
		RemoteBooks.BooksBckgrWorker.BooksDownload iBooksDownloadWorker = null;

		@Override
		public int viewId() {
			return ID;
		}

		@Override
		public String scopeId() {
			return null;
		}

		@Override
		public int applicationMode() {
			return LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0;
		}

		@Override
		public void saveState( Map< String, Object > map ) {
		}

		@Override
		public void loadState( Map< String, Object > map ) {
		}

		@Override
		protected void create() throws Exception {
			setLayout( ID );
			bindUI( ID, this );
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			if ( binder == null )
				throw new Exception( "Backgroud service is not found." );
			// The list worker is reused with this handler if it exists, and registered with it if not.
			iBooksListWorker = iRemoteBooks.getBooksListWorker( binder );
			if ( iBooksListWorker == null )
				iBooksListWorker = iRemoteBooks.registerBooksListWorkerWith( binder, iRemoteListHandler );
			else
				iBooksListWorker.setCallback( iRemoteListHandler );

			// Load books list from cache if it is available.
			Vector< Object > list = RemoteBooks.iRemoteBooks.getBooksListFromCache();
			// An existing download worker gets the cached entries, so downloads already running
			// are reflected in the list shown; a new worker is registered with this handler
			// instead.
			BooksDownload dBW = iRemoteBooks.getBookDownloadWorker( binder );
			if ( dBW == null ) {
				iRemoteBooks.registerBookDownloadWorkerWith( binder, iRemoteListHandler );
			}
			else {
				dBW.setCallback( iRemoteListHandler );
				if ( list != null ) {
					dBW.shareBookEntries( list );
				}
			}
			// The cached list is posted as SET_LIST and then FINISHED, so it shows at once and the
			// controls reset. An empty or missing cache posts nothing.
			if( list != null && list.size() > 0 ) {
				MHMessage msg;
				msg = iRemoteListHandler.obtainMHMessage( RemoteBooks.SET_LIST );
				msg.setObj( list );
				iRemoteListHandler.sendMHMessage( msg );
				msg = iRemoteListHandler.obtainMHMessage( RemoteBooks.FINISHED );
				iRemoteListHandler.sendMHMessage( msg );
			}

			// Published to the host so it can reach this tab's handler; destroy resets it.
			iBooksListViewActivity.iRemoteListHandler = iRemoteListHandler;
		}

		@Override
		public void destroy() {
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			if (binder != null) { 
				iBooksListWorker.clearCallback( iRemoteListHandler );
				iBooksListWorker = null;
				iRemoteBooks.getBookDownloadWorker( binder ).clearCallback( iRemoteListHandler );
			}

			((MHBooksListUIbinder)iMHUIBinder).destroy();
			
			MHSystem.UIThreadMessageHandler.clearHandler( iRemoteListHandler );
			if ( iBooksListViewActivity != null )
				iBooksListViewActivity.iRemoteListHandler = null;
		}

		@Override
		protected void resume() {
			iBooksListViewActivity.onRefreshControls( this, iBooksListWorker.isRunning() );
			if ( MHSystem.UIThreadMessageHandler.getHandler() == null )
				MHSystem.UIThreadMessageHandler.setHandler( iRemoteListHandler );
			((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -2, null );
		}

		@Override
		public boolean onBookSelected( int cmd, BookListEntry bookListEntry ) {
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			BooksDownload booksDownload = iRemoteBooks.getBookDownloadWorker( binder );
			switch ( cmd ) {
			case 2:
				LocalBooks.removePartialDownloadFor( bookListEntry.shortBookId() );
				bookListEntry.setFileLengthNProgress();
				((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -2, null );
				break;

			case 0:
				if ( booksDownload.bookDownloadingIdx( bookListEntry ) > -1 ) {
					booksDownload.stopDownloading( bookListEntry );
					break;
				}
				booksDownload.startDownloading( bookListEntry.iNewBookID != null
						? new LocalBooks.BookListEntry( bookListEntry.iNewBookID ) : bookListEntry );
				break;
				
			case 1: 
				LocalBooks.iLocalBooks.runRepairTask( bookListEntry, iRemoteListHandler );
				break;
				
			case -1:
				return false;
			}
			return true;
		}

		@Override
		protected void refresh() {
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			MHServiceBinder.MHRunServiceIntf bs = iRemoteBooks.getBooksListWorker( binder );
			boolean wasRunning = bs.isRunning();
			if ( wasRunning )
			{
				bs.stopTaskInBackground();
			}
			else
			{
				((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgSetBooksList( null );
				MHBackgroundService.MHLauncher.startTask( MHResources.TASK_BOOKS_LIST_DOWNLOAD );
			}
			iBooksListViewActivity.onRefreshControls( this, !wasRunning );
		}

		//======================================
		// MHBooksListUIbinderIntf
		//======================================	
		@Override
		public String getMenuEntryTextNIcon( int[] a_stateInOut, BookListEntry a_bookListEntry
				, int[] a_itemIconInOut ) {
			String text = null;
			MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
			BooksDownload booksDownload = iRemoteBooks.getBookDownloadWorker( binder );
			switch ( a_stateInOut[0] ) {
			case 0:
				MHResources.get();
				if ( a_bookListEntry.installing() )
				{	
				}
				else {
					MHResources resources = MHResources.get();
					if ( booksDownload.bookDownloadingIdx( a_bookListEntry ) > -1 ) {
						// Example: a downloading entry for which this check is true gets no Pause
						// text. Case 1 is then skipped because it is downloading, and case 2 needs
						// it not downloading, so null comes back with state 2.
						if ( !RemoteBooks.shouldShowDetailsOrStartDownloadOnLaunch( a_bookListEntry, null ) ) {
							text = String.format( resources.getString( MHResources.MENU_BOOK_DOWNLOAD_PAUSE )
									, a_bookListEntry.nameShortSafe() ); 
							a_itemIconInOut[0] = MHResources.MENU_BOOK_PAUSE_DOWNLOAD_IC;
						}
					}
					else if ( a_bookListEntry.partiallyDownloaded() ) {
						text = String.format( resources.getString( MHResources.MENU_BOOK_DOWNLOAD_RESUME )
								, a_bookListEntry.nameShortSafe() ); 
						a_itemIconInOut[0] = MHResources.MENU_BOOK_RESUME_DOWNLOAD_IC;
					}
					else if ( a_bookListEntry.newRevisionAvailable() ) {
						text = String.format( resources.getString( MHResources.MENU_BOOK_UPDATE )
								, a_bookListEntry.nameShortSafe() ); 
						a_itemIconInOut[0] = MHResources.MENU_BOOK_UPDATE_IC;
					}
					else {
						// Reached only when the entry is not downloading, not partial and has no
						// new revision; a local copy turns Download into Reinstall.
						if ( a_bookListEntry.existsLocally() ) {
							text = String.format( resources.getString( MHResources.MENU_BOOK_REINSTALL )
									, a_bookListEntry.nameShortSafe() ); 
							a_itemIconInOut[0] = MHResources.MENU_BOOK_REINSTALL_IC;
						}
						else {
							text = String.format( resources.getString( MHResources.MENU_BOOK_DOWNLOAD )
									, a_bookListEntry.nameShortSafe() ); 
							a_itemIconInOut[0] = MHResources.MENU_BOOK_DOWNLOAD_IC;
						}
					}
				}
				if ( text != null ) {
					break;
				}
				// no download entry: fall through to the repair entry
			case 1:
				if( !LocalBooks.iLocalBooks.isCurrentBook( a_bookListEntry ) && booksDownload.bookDownloadingIdx( a_bookListEntry ) < 0 ) {
					// Repair needs ZIP_EXISTS set and REPAIR_ATTEMPT_REQUEST clear.
					if( (a_bookListEntry.iFlags & BookListEntry.ZIP_EXISTS) != 0 && (a_bookListEntry.iFlags & BookListEntry.REPAIR_ATTEMPT_REQUEST) == 0 ) { 
						text = String.format( MHResources.get().getString( MHResources.MENU_BOOK_REPAIR ), a_bookListEntry.nameShortSafe() );
						a_stateInOut[0] = 1;
						a_itemIconInOut[0] = MHResources.MENU_BOOK_REPAIR_IC;
						break;
					}
				}
				// fall through to the partial download entry
			case 2:
				if ( booksDownload.bookDownloadingIdx( a_bookListEntry ) < 0 && a_bookListEntry.partiallyDownloaded() ) {
					text = String.format( MHResources.get().getString( MHResources.MENU_BOOK_REMOVE_PARTIAL_DOWNLOAD )
							, a_bookListEntry.nameShortSafe() ); 
					a_itemIconInOut[0] = MHResources.MENU_BOOK_CANCEL_DOWNLOAD_IC;
				}
				a_stateInOut[0] = 2;
				break;
			}
			return text;
		}

		@Override
		public String getConfirmationQuestionFor( int cmd, BookListEntry bookListEntry ) {
			String question = null;
			switch ( cmd ) { 
			case 0: {
					MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
					BooksDownload booksDownload = iRemoteBooks.getBookDownloadWorker( binder );
					if ( bookListEntry.iNewBookID == null && booksDownload.bookDownloadingIdx( bookListEntry ) < 0
							&& LocalBooks.bookExists( bookListEntry.shortBookId() ) ) {
						MHResources res = MHResources.get();
						question = String.format( res.getString( MHResources.MENU_BOOK_DOWNLOAD_Q )
								, bookListEntry.nameShortSafe() );
						res.destroy();
					}
				} break;
			}
			return question;
		}
		
		/**
		 * Receives messages from both the list worker and the download worker.
		 */
		public class RemoteListHandler extends MHHandler {

			/**
			 * Returns true when it changed the view itself. With no list shown yet and a download
			 * running, it shows a new list built by shareBookEntries. With a list shown, it
			 * redraws only if sharing changed the size. Example: 5 rows that become 7 cause a
			 * redraw and return true.
			 */
			private boolean refreshDownloadedList( MHServiceBinder a_binder ) {
				BooksDownload dBW = iRemoteBooks.getBookDownloadWorker( a_binder );
				Vector< Object > list = ((MHBooksListUIbinder)iMHUIBinder).bookList();
				if ( list == null ) {
					if ( dBW.isRunning() ) {
						list = new Vector< Object >();
						dBW.shareBookEntries( list );
						((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgSetBooksList( list );
						return true;
					}
					/// it may not be loaded yet.
				}
				else {
					int numDown = list.size();
					dBW.shareBookEntries( list );
					if ( numDown != list.size() ) {
						((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -2, null );
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean handleMHMessage( MHMessage a_msg ) {
				Vector< Object > list;
				switch ( a_msg.what() ) {
				case RemoteBooks.SET_LIST:
					list = (Vector< Object >)a_msg.getObj();
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgSetBooksList( list );
					return false;
				case RemoteBooks.FINISHED:
					refreshDownloadedList( BooksTasks.iBooksTasks.getBinder() );
					iBooksListViewActivity.onRefreshControls( RemoteList.this, false );
					return false;
				case RemoteBooks.SET_IMAGE:
					byte[] arr = (byte[])a_msg.getObj();
					// The integer from the message is passed on with the image bytes to bgRefresh
					// unchanged.
					int arg1 = a_msg.getInt();
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( arr, arg1, null );
					return false;
				case RemoteBooks.FINISHED_BOOK_DOWNLOAD:
				case RemoteBooks.FINISHED_ALLBOOKS_DOWNLOAD:
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -2, null );
					// After a finished download the local book list is reloaded as well.
					MHBackgroundService.MHLauncher.startTask( MHResources.TASK_BOOKS_LIST );
					return false;
				case RemoteBooks.PROGRESS_BOOK_DOWNLOAD:
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -1, null );
					return false;
				case RemoteBooks.REFRESH_BOOK_LIST:
					list = ((MHBooksListUIbinder)iMHUIBinder).bookList();
					// Recomputes file length and progress for every listed entry; an empty or
					// missing list is skipped.
					for ( int i = 0; list != null && i < list.size(); i++ ) {
						((BookListEntry)list.get( i )).setFileLengthNProgress();
					}
					break;
				case LocalBooks.REDRAW_BOOK_LIST:
					break;
				default:
					return false;
				}
				// refresh all rows unless the downloaded list already did
				if ( !refreshDownloadedList( BooksTasks.iBooksTasks.getBinder() ) ) {
					((MHBooksListUIbinder)iMHUIBinder).iUIBinder.bgRefresh( null, -2, null );
				}
				return false;
			}
		}
	}

	@Override
	protected void create() throws Exception {
		iBooksListViewActivity = this;
		setTabViewIntf( this );
		setLayout( ID );
	}

	@Override
	public MHTabSpec getTabSpec( int i ) {
		return i < iSpecs.length ? iSpecs[i] : null;
	}

	@Override
	public void destroy() {
		iBooksListViewActivity = null;
	}

	@Override
	protected void onChildResult( int requestCode, int result ) {
		// Only an OK result from the cross search finishes the host with that result. Any other
		// result clears the transient store.
		if ( result == Activity.RESULT_OK && requestCode == CrossSearchActivity.ID )
			MHLauncher.finishWithResult( this, result );
		else
			MHUtils.MHTransientStore.clear();	
	}

	@Override
	public void onSearchRequestBtn() {
	}
}
