/*
 * Searches the stored annotations and opens the one the user picks. The framework passes the typed
 * text to constructSqlQuery, which splits it into words. The words go back to the caller in
 * aInputs and into the query built by AnnotationsSql. openSearchDb lazily opens a private
 * AnnotationsSql on the same database file as the one held by AnnotationsThread, and destroy
 * closes it. Picking a row either returns its anchor URL to the caller or has LocalBooks open
 * another book first.
 */
package net.pritenia.drcompanion.ui;

import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import android.app.Activity;

import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.persistence.AnnotationsSql;
import net.pritenia.drcompanion.persistence.AnnotationsThread;
import net.pritenia.drcompanion.persistence.LocalBooks;

public class AnnotationsSearchActivity extends MHViewActivity implements MHuiHandlers.MHUIintf, MHSearchViewUIbinder.MHSearchMetadataIntf {

	public static final int ID=15;
	/**
	 * Compiled on the first query and reused; destroy resets it, so a later query compiles it
	 * again.
	 */
	Pattern iWordsPattern=null;  
	private AnnotationsSql iAnnotationsSql=null;  
	@Override
	public int applicationMode() {
		return  LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0; 
	}

	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}
	
	@Override
	public String constructSqlQuery(int aNormalizedInput,Vector<String> aInputs) {
		String input=aInputs.get(0);
		aInputs.removeAllElements();
		if (input!=null && input.length()>0) {
			if (iWordsPattern==null) {
				iWordsPattern = Pattern.compile("[\\s.,:;<>]+", Pattern.MULTILINE);
			}
			String[] split = iWordsPattern.split(input);
			if (split.length>0 && split[0]!=null && split[0].length()>0) {
				for (String item : split) {
					aInputs.add(item);
				}
				return AnnotationsSql.constructDisplayQueryFor(aNormalizedInput, split);
			}
		}
		return AnnotationsSql.constructDisplayQueryFor(aNormalizedInput, null);
	}
	
	@Override
	public String constructSqlSuggestion(int aSuggestDbColl, Vector<String> aInputs) {
		// Suggestions reuse the same query, with aSuggestDbColl passed in the normalized-input
		// slot.
		return constructSqlQuery(aSuggestDbColl, aInputs);
	}
	
	@Override
	protected void create() throws Exception {
		// The binder created here must be an MHSearchViewUIbinder for the casts below, and the
		// shared switch must be set before bindSearchSwitch uses it.
		bindUI(ID, this);
		((MHSearchViewUIbinder)iMHUIBinder).setSearchSwitchIntf(WebViewActivity.iSearchActivitiesSwitch);
		((MHSearchViewUIbinder)iMHUIBinder).bindSearchSwitch();
	}
	
	@Override
	public void destroy() {
		if (iAnnotationsSql!=null) { 
			iAnnotationsSql.close();
			iAnnotationsSql = null;
		}
		iWordsPattern = null;
	}
	
	@Override
	public String[] getFromColumns() {
		return AnnotationsSql.DISPLAY_COLS;
	}
	
	@Override
	public String getDisplayTitleFor(int aindex) {
		return "";
	}

	@Override
	public void loadState(Map<String, Object> aState) {
		((MHSearchViewUIbinder)iMHUIBinder).loadState(aState);
	}

	@Override
	public void onItemSelected(MHSqlDb.MHCursor aCursor) {
		String url = aCursor.getString("url");
		String bookId=LocalBooks.iLocalBooks.currentBookID();
		String urlbookId=MHUrlBuilder.bookIDFromUrl(url);
		LocalBooks.BookListEntry bookBle = new LocalBooks.BookListEntry(urlbookId);
		// If no book id is found in the URL, or the URL does not start with it, nothing happens
		// and the screen stays open. The extra one skips a single character after the id.
		if (urlbookId!=null && url.startsWith(urlbookId)) {
			// strip the book id prefix and append the annotation anchor pattern
			url = url.substring(urlbookId.length() + 1);
			url+="#s877[x0-9A-F]*?/";
			// For the book already open, the caller gets the URL directly; for another book,
			// LocalBooks opens it and switches to the URL, and the caller gets no data.
			if (bookId!=null && bookId.equals(bookBle.shortBookId())) {
				MHLauncher.finishWithData(this, Activity.RESULT_OK, url);
			}
			else {
				LocalBooks.iLocalBooks.runOpenTask(bookBle, MHSystem.MSG_SWITCH_CONTENT, url);
				MHLauncher.finishWithData(this, Activity.RESULT_OK, null);
			}
        }
		
	}

	@Override
	public void saveState(Map<String, Object> aState) {
		((MHSearchViewUIbinder)iMHUIBinder).saveState(aState);
	}
	@Override
	public MHSqlDb openSearchDb(int aSqlQueryId) throws Exception {
		// Opened once and kept until destroy; aSqlQueryId is not used. If AnnotationsThread has no
		// database yet, this returns null and the next call tries again.
		if (iAnnotationsSql==null) {
			AnnotationsSql rootAnnSql = AnnotationsThread.annotationSql();
			if (rootAnnSql!=null) {
				iAnnotationsSql = new AnnotationsSql(rootAnnSql.getDbFilename());
				iAnnotationsSql.open();
			}
		}
		return iAnnotationsSql;
	}

}
