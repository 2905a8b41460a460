/*
 * Extends the single-book search to every book in a list that the UI binder holds, with each
 * searchId carrying both a book position and a table index. Query building, display titles and
 * database opening all decode the id the same way and open that book's SQL database. On create the
 * background service binder must exist, and a handler is registered on the book-list worker so
 * that the binder's list is replaced whenever the worker reports FINISHED. destroy removes that
 * callback. A selected result returns its url directly when its book is already open, and
 * otherwise starts an open task for that book.
 */
package net.pritenia.drcompanion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.Vector;

import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHCrossSearchViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.LocalBooks;

public class CrossSearchActivity extends SearchActivity {

	public final static int ID = 14;


	private LocalHandler iLocalHandler = null;
	
	@Override
	public String constructSqlQuery(int searchId, Vector<String> args) {
		// low 16 bits: table index, high 16 bits: position in the book list
		int tableIndex = searchId&0xffff;
		// Example: searchId 0x00030002 gives table 2 in book 3.
		int book = (searchId&0xffff0000)>>16;
		
		BooksSql db = null;
		String query = null;
		Vector<Object> books = ((MHCrossSearchViewUIbinder)iMHUIBinder).getBooksList();
		// A missing list or a position past its end leaves the query null.
		if (books != null && book < books.size()) {
			db = BooksSql.getOrOpenSqlFor(((MHMetadata.BookListEntry)books.get(book)).shortBookId());
			if (db != null) {
				String[] qargs = { args.get(0) };	//display query expects 1 arg for now...
				query = db.constructDisplayQueryFor(tableIndex, qargs);
				// When constructDisplayQueryFor sets the argument to null, the caller's args
				// vector is emptied to match, so no argument goes with the query.
				if (qargs[0] == null)
					args.removeAllElements();
			}
		} 
		return query;
	}
	
	@Override
	protected void create() throws Exception {		
        // Throws before any layout is set or bound, so no UI exists without the service.
        MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
        if (binder == null)
        	throw new Exception(String.format("Backgroud service is not found."));
        
		setLayout(ID);
		bindUI(ID, this);
		((MHSearchViewUIbinder)iMHUIBinder).setSearchSwitchIntf(WebViewActivity.iSearchActivitiesSwitch);
		((MHSearchViewUIbinder)iMHUIBinder).bindSearchSwitch();

        iLocalHandler = new LocalHandler();
        MHServiceBinder.MHRunServiceWithCallback work = LocalBooks.iLocalBooks.getBookListWorker(binder);
		work.setCallback(iLocalHandler);        // In case service is already working on this task
        // An idle worker is told to finish now, so the handler gets FINISHED and loads the current
        // list without waiting for a new run.
        if (!work.isRunning())
        	work.signalFinished();
	}
	
	@Override
	public void destroy() {
		((MHCrossSearchViewUIbinder)iMHUIBinder).destroy();		
        MHServiceBinder binder = BooksTasks.iBooksTasks.getBinder();
        // The binder may already be gone at teardown, and then the callback is left as is.
        if (binder != null) {
    		LocalBooks.iLocalBooks.getBookListWorker(binder).clearCallback(iLocalHandler);
        }
	}
	
	@Override
	public String getDisplayTitleFor(int searchId) {
		int tableIndex = searchId&0xffff;
		int book = (searchId&0xffff0000)>>16;
		
		BooksSql db = null;
		String title = null;
		Vector<Object> books = ((MHCrossSearchViewUIbinder)iMHUIBinder).getBooksList();
		if (books != null && book < books.size()) {
			db = BooksSql.getOrOpenSqlFor(((MHMetadata.BookListEntry)books.get(book)).shortBookId());
			if (db != null)
				title = db.getDisplayTitleFor(tableIndex);
		} 
		return title;
	}
	
	@Override
	public void onItemSelected(MHSqlDb.MHCursor cursor) {
		String selectedItem = cursor.getString("url");
		String currentBookId = LocalBooks.iLocalBooks.currentBookID();

		if (currentBookId != null && currentBookId.equals(cursor.iBookEntry.shortBookId())) {	// if already open no need to reopen
			MHLauncher.finishWithData(this, Activity.RESULT_OK, selectedItem);
		} else {
			// The url travels with the open task under MSG_SWITCH_CONTENT, so this activity
			// returns null data instead of the url.
			LocalBooks.iLocalBooks.runOpenTask(cursor.iBookEntry, MHSystem.MSG_SWITCH_CONTENT, selectedItem);
			MHLauncher.finishWithData(this, Activity.RESULT_OK, null);
		}	
	}

	
	@Override
	public MHSqlDb openSearchDb(int searchId) throws Exception {
		int book = (searchId&0xffff0000)>>16;
		// Decodes the same high 16 bits as the other methods to pick the book's database.
		return BooksSql.getOrOpenSqlFor(((MHMetadata.BookListEntry)((MHCrossSearchViewUIbinder)iMHUIBinder).getBooksList().get(book)).shortBookId());
	}
 	    
	@SuppressLint("HandlerLeak")
	private class LocalHandler extends MHSystem.MHHandler {
		
		
		@Override
		public boolean handleMHMessage(MHSystem.MHMessage message) {
        	switch (message.what()) {
		    case LocalBooks.FINISHED:		// book list updated
		    	((MHCrossSearchViewUIbinder)iMHUIBinder).setBooksList(LocalBooks.iLocalBooks.getBooksList());
		    	break;
        	}
			// Returns false for every message, and any message other than FINISHED is ignored.
			return false;
		}
		
	}
}
