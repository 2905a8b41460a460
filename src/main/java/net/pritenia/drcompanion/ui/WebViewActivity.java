/*
 * Shows book HTML pages in a web view and turns app messages, toolbar taps and child-activity
 * results into page loads, dialogs and background tasks. create() builds a WebViewObserver that
 * shares this activity's MHUrlBuilder and WebViewMetadata, installs WebViewActivityHandler as the
 * message handler and starts background tasks. loadState(null) then restores the current book's
 * saved page or shows a fallback page. Back, forward, history and bookmark moves read
 * WebViewMetadata and load pages through the observer's unpackNload, and
 * updateStateForToolbarButtons enables the toolbar buttons from that same state. The search switch
 * is static, so it is shared across instances, and the index of its last chosen view outlives
 * destroy() in a static field.
 */
package net.pritenia.drcompanion.ui;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHHttpConnection;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHPersistence;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHGalleryGridViewActivity;
import net.pritenia.adaptation.uial.MHViewController;
import net.pritenia.adaptation.uial.MHWebView;
import net.pritenia.adaptation.uial.MHWebViewHtmlActivity;
import net.pritenia.adaptation.uial.MHWebViewTouch;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHWebViewUIbinder;
import net.pritenia.adaptation.uial.tools.MHToolViewController;
import net.pritenia.drcompanion.DrCApplication;
import net.pritenia.drcompanion.books.SearchActivitiesSwitch;
import net.pritenia.drcompanion.persistence.AnnotationsThread;
import net.pritenia.drcompanion.persistence.BooksUpdate;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

public class WebViewActivity extends MHWebViewHtmlActivity implements 
MHuiHandlers.MHWebViewUIIntf, 
MHuiHandlers.MHSearchIntf,
MHDialogs.MHViewIntf,
MHDialogs.MHEditUserIdIntf,
MHWebViewHtmlActivity.MHHtmlIntf
{
	/**
	 * Id passed to bindUI for this view; the other activities' ID constants serve as request codes
	 * in onChildResult.
	 */
	public static final int ID = 6;
	/**
	 * Created in create() only when null and set to null in destroy();
	 * updateStateForToolbarButtons does nothing while it is null, while doSearch and onSearch use
	 * it without a check and so rely on create() having run.
	 */
	public static SearchActivitiesSwitch 	iSearchActivitiesSwitch 			= null;
	/**
	 * Carries the switch's last chosen id from destroy() to the next create(), so a new switch
	 * starts from the view the user picked before.
	 */
	private static int 						iLastChosenSearchView				= 0;
	/**
	 * Set in create(); the handler and most methods use it without null checks and assume create()
	 * has run.
	 */
	WebViewObserver							iWebViewObserver 					= null;
	/**
	 * Per-activity history, bookmark and note state; create() hands this same object to the
	 * observer so that navigation here and page loads there agree.
	 */
	WebViewMetadata 						iWebViewMetadata 					= new WebViewMetadata();
	/**
	 * Taken from LocalBooks when the activity is built and shared with the observer and the search
	 * switch; its isCurrentBookID identifies the current book throughout.
	 */
	MHUrlBuilder 							iUrlBuilder							= LocalBooks.iLocalBooks.getBooksUrlBuilder();
	
	/**
	 * Handles viewer messages by id. Ids not listed fall to the superclass; MSG_JUMPTO_SAVED_ANCHOR,
	 * 4096 and 8192 are consumed with no action.
	 */
	@SuppressLint("HandlerLeak")
	private class WebViewActivityHandler extends MHViewController.MHViewControllerHandler{
		/**
		 * Returns true for every id handled below, including the ids that are consumed with no
		 * action; any other id returns the superclass's result.
		 */
		@Override
		public boolean handleMHMessage(MHSystem.MHMessage inMessage) {
			String newcontent = null;
			switch (inMessage.what()) {
			case MHSystem.MSG_SHOW_PAGE:
				Assert.assertFalse("not finished yet", true);
				inMessage.getBundle().getString("utf-8");
				break;
			// Only a String payload is turned into an absolute URL; any other payload leaves
			// newcontent null, and showNewContentWithUrl then restores the book's saved page
			// instead.
			case MHSystem.MSG_SWITCH_CONTENT:{
				Object obj = inMessage.getObj();
				if (obj != null && obj instanceof String) {
					String s = (String) obj;
					newcontent = iUrlBuilder.absoluteURLStringFromRelativeURLString(s);
				}
				showNewContentWithUrl(newcontent);
			}break;
			// Bundled error pages are loaded directly with loadUrl, not through unpackNload, since
			// they are not book content.
			case MHSystem.MSG_SHOW_NOT_FOUND:{
				String url = MHSystem.MHResources.urlPath("html/not_found.html");
				iWebViewObserver.loadUrl(url);
			}break;
			case MHSystem.MSG_SHOW_DECRYPTION_ERROR:{
				String url = MHSystem.MHResources.urlPath("html/book_error.html");
				iWebViewObserver.loadUrl(url);
			}break;
			// Saving first and then calling loadState with null runs the full restore path for
			// whichever book is now current.
			case MHSystem.MSG_BOOK_CLOSED:
				MHPersistence.save(WebViewActivity.this);
				loadState(null);
				break;
			case MHSystem.MSG_SHOW_DECRYPTIONKEY_NOTFOUND:{
				String error = MHSystem.MHResources.urlPath("html/key_missing.html");
				iWebViewObserver.loadUrl(error);
			} break;
			case MHSystem.MSG_ATTACHEMENT_GALLERY_CHANGED:{
				if (WebViewActivity.this instanceof MHWebViewHtmlActivity) {
					// The payload is the attachments directory; the local path derived from it is
					// used to refresh the annotation in the page.
					String localpath = onAnnotationAttachementsChangedInDir((String) inMessage.getObj());
					// update the current webview w. the jothtml
					iWebViewObserver.refreshCurrentAnnotationWithMedia(localpath);
				}
			} break;
			case MSG_JUMPTO_SAVED_ANCHOR:
			case 4096:
			case 8192:
				break;
			case MSG_SHOW_ANNOTATIONS_ATTACHEMENTS: {
				showAnnotationsAttachementFor((Map<String, String>) inMessage.getObj());
			} break;
			case MSG_SHOW_SAVED_ANNOTATIONS: {
				showSavedAnnotations();
			} break;
			// The payload must be a Vector of book entries, which is built into one dialog text;
			// any other payload shows no dialog.
			case MHDialogs.BOOKS_EXPIRED:
			case MHDialogs.BOOKS_NOT_ENTITLED:{
				Object obj = inMessage.getObj();
				if (obj instanceof Vector<?>) {
					@SuppressWarnings({"unchecked", "rawtypes"})
					String message =		LocalBooks.BookListEntry.buildStringFromExpiredOrNotBoughtBooks((Vector) obj, true);
					showDialog(inMessage.what(), message, null);
				}
			} break;
			case MSG_SET_TITLE:{
				String title = MHConstants.fixedViewerTitle;
				if (title == null) {
					title = MHUrlBuilder.shortNameForBookID((String) inMessage.getObj());
				}
				setTitle(title);
			} break;
			// Refreshes the toolbar, then positions the note views for the current page's note,
			// passing null when there is no history entry.
			case MSG_UPDATE_CONTROLS:{
				updateStateForToolbarButtons();
				MHMetadata.History h = iWebViewMetadata.currentHistory();
				((MHWebViewUIbinder)iMHUIBinder).positionViews(h != null ? h.iNote : null);
				// in case that the update happen in the Jot pad..
				((MHWebViewUIbinder)iMHUIBinder).hideJotWebView();
			} break;
			case MSG_GO_HOME:{
				onHomeButton();
			} break;
			case MHDialogs.UPDATE_AVAILABLE:
			case MHDialogs.MINOR_UPDATE_AVAILABLE:
			case MHDialogs.UPDATE_NOW:{
				MHMetadata.BookListEntry entry = (MHMetadata.BookListEntry)inMessage.getObj();
				String message = null;
				int stringid;
				BooksUpdate.UpdateHandle handle = null;
				// UPDATE_NOW offers new content with an update handle; the other two report a new
				// revision with no handle. The entry must be non-null, since its long name is
				// formatted.
				if (inMessage.what() == MHDialogs.UPDATE_NOW) {
					stringid = MHSystem.MHResources.BOOK_UPDATE_NEWCONTENT_AVAILABLE_FORMAT;
					handle = new BooksUpdate.UpdateHandle(WebViewActivity.this, entry);
				} else {
					stringid = MHSystem.MHResources.BOOK_UPDATE_NEWREVISION_AVAILABLE_FORMAT;
				}
				// The format string receives the entry's long name, so a null entry fails here for
				// all three ids.
				message = String.format(MHSystem.MHResources.get().getString(stringid), entry.nameLong);
				showDialog(inMessage.what(), message, handle);
			} break;
			case MHDialogs.UPDATE_ERROR:{
				showDialog(inMessage.what(), (String) inMessage.getObj(), null);
			} break;
			// The payload map holds the book entry under "id" and, under "list", a checksum only
			// when that value is a String; a non-String value yields a null checksum and no
			// integrity check.
			case LocalBooks.UPDATE_BOOK_FINISHED:
			case LocalBooks.PROCESS_DELETED_FILES:{
				@SuppressWarnings("unchecked")
				Map<String, Object> dic = (Map<String, Object>) inMessage.getObj();
				Object elem = dic.get("list");
				String integrityChecksum = elem instanceof String ? (String) elem : null; 
				MHMetadata.BookListEntry booklistentry = (MHMetadata.BookListEntry) dic.get("id");
				refreshAfterUpdate(booklistentry, integrityChecksum);
				if (inMessage.what() == LocalBooks.UPDATE_BOOK_FINISHED) {
					// let the user know that the update is finished
					MHWidget.MHBubble.showText(MHSystem.MHResources.BOOK_UPDATE_OF_CURRENTBOOK_FINISH);
				}
			} break;
			case LocalBooks.UPDATE_BOOK_STARTED:{
				// The start-of-update notice reuses the UPDATE_AVAILABLE dialog.
				showDialog(MHDialogs.UPDATE_AVAILABLE, 
						MHSystem.MHResources.get().getString(MHSystem.MHResources.BOOK_UPDATE_OF_CURRENTBOOK_START), null);
			} break;
			default:
				return super.handleMHMessage(inMessage);
			}
			return true;
		}
	}
	
	/**
	 * Returns 1 in single-book mode and 0 otherwise; create() tests bit 1 of this value to choose
	 * the layout.
	 */
	@Override
	public int applicationMode(){
		return LocalBooks.iLocalBooks.singleBookOnly() 
		? 1 
		: 0;
	}
	
	public void clearHistories(){
		 iWebViewMetadata.clearHistories();
	}
	
	@Override
	protected void create() throws Exception {
		MHUserAuthentication userauth = 	MHUserAuthentication.UserAuthentication(); 
		if (userauth != null) {
			if (userauth.shouldExit()) {
			LocalBooks.iLocalBooks.closeCurrentBook();
			} else {
				MHUserAuthentication.UserAuthentication().destroy();
				MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
			}
		}
		iMHHandler = new WebViewActivityHandler();
		// Bit 1 is set only in single-book mode, which selects the first layout; multi-book mode
		// uses the second.
		setLayout((applicationMode() & 1) != 0 ? 61 : 62);
		bindUI(ID, this);
		bindSearchIntf(this);
		bindOptionMenuIntf((MHWebViewUIbinder)iMHUIBinder);
		MHWebView mhwebview = getMHWebView();
		// The observer must exist before initMHWebViewHtmlActivity, which is passed the observer's
		// JS dispatcher.
		iWebViewObserver = new WebViewObserver(this, mhwebview);
		iWebViewObserver.iUrlBuilder = iUrlBuilder;
		iWebViewObserver.iWebViewMetadata = iWebViewMetadata;
		super.setMHViewMetadataIntf(iWebViewMetadata.getNoteIntf(), this, this);
		super.initMHWebViewHtmlActivity(mhwebview, iWebViewObserver.iBookJSBridge.iJSDispatcher, this);
		// The switch is static, so a later create() reuses the existing one and only builds a new
		// switch, seeded with the saved view index, when none is left.
		if(iSearchActivitiesSwitch == null){
			iSearchActivitiesSwitch = new SearchActivitiesSwitch(iUrlBuilder, this, iLastChosenSearchView);
		}
		// iBooksManagement is used once: the expiry check runs and the field is cleared, so later
		// create() calls skip it.
		if(LocalBooks.iBooksManagement != null){
			LocalBooks.iBooksManagement.checkExpiery(this);
			LocalBooks.iBooksManagement = null;
		}
		MHServiceBinder serviceBinder = MHBackgroundService.MHLauncher.serviceBinder();
		// The update worker is registered and the update task started only when the service binder
		// has no worker yet, so repeated create() calls start no second one.
		if (RemoteBooks.iRemoteBooks.getBookUpdateWorker(serviceBinder) == null) {
			RemoteBooks.iRemoteBooks.registerBookUpdatedWorkerWith(serviceBinder, null);
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_UPDATE);
		}
		if(LocalBooks.iLocalBooks.singleBookOnly()){
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD);
		}
	}

	@Override
	public void destroy() {
		 // Saves the last chosen search view before the static switch is dropped, so the next
		 // create() can pass it on.
		 if(iSearchActivitiesSwitch != null){
			 iLastChosenSearchView = iSearchActivitiesSwitch.iLastChosenId;
		 }
		 iSearchActivitiesSwitch = null;
	}
	
	// implementing the search functionality
	@Override
	protected void doSearch(String inSearchWords) {
		iSearchActivitiesSwitch.launchEitherOf(
				MHSystem.MHResources.SEARCH_SINGLE_BOOK, 
				MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS, 
				inSearchWords);
	}

	/**
	 * Only MHWebViewTouch views are configured; copy and swipe come from LocalBooks, and the
	 * current book's selection tracker turns on both touch tracking and the context menu.
	 */
	private void configureForCurrentBook(){
		WebView view = currentWebView();
		if (view instanceof MHWebViewTouch) {
			MHWebViewTouch webview = (MHWebViewTouch) view;
			boolean enablecontextmenu = LocalBooks.hasSelectionTracker(iUrlBuilder.isCurrentBookID);
			boolean allowcopy = LocalBooks.allowCopy();
			boolean allowswipe = LocalBooks.allowSwipe();
			webview.setAllowCopy(allowcopy);
			webview.setAllowSwipe(allowswipe);
			webview.setTrackingOn(enablecontextmenu);
			enableContextMenu(enablecontextmenu);
		}
	}
	
	/**
	 * A null map starts no gallery; otherwise the map is passed to the gallery activity as its
	 * launch argument.
	 */
	private void showAnnotationsAttachementFor(Map<String, String> map) {
		if (map != null) {
			MHLauncher.startSubActivityForResult(this, MHGalleryGridViewActivity.class, 17, map);
		}
	}
		
	protected void showSavedAnnotations() {
		// A null result means the page has no saved annotations; otherwise the current history URL
		// serves as the note key, so a current history entry must exist whenever html is non-null.
		String html = iWebViewMetadata.getSavedAnnotationsForCurrentPageAsHtml();
		if (html != null) {
			String notehashcode = iWebViewMetadata.currentHistory().url();
			((MHWebViewUIbinder)iMHUIBinder).toggleJotWebViewWithData(html, notehashcode);
		}
	}

	@Override
	public MHMetadata.BookListEntry getCurrentBook() {
		return LocalBooks.iLocalBooks.getBooklistEntryFor(iUrlBuilder.isCurrentBookID);
	}

	@Override
	protected void onChildResult(int requestCode, int resultCode) {
		boolean reload = false;
		switch (requestCode) {
		// History and bookmarks fall through to the URL cases below when a String was left in the
		// transient store; the break is reached only when no URL was chosen.
		case HistoryViewActivity.ID:
		case BookmarksViewActivity.ID:
			if (MHUtils.MHTransientStore.get(String.class) == null) {
				Integer gotobookmark = (Integer) MHUtils.MHTransientStore.get(Integer.class);
				if (iUrlBuilder.anyBookSelected()) {
					// A missing index is passed on as -1.
					int bookmarkindex = gotobookmark != null ? gotobookmark.intValue() : -1;
					if (requestCode == BookmarksViewActivity.ID){
						onGoToBookmark(bookmarkindex);
					} else {
						onGoToHistory(bookmarkindex);
					}
				}
				break;
			}
			// a url was chosen: load it like the other views' results
		case SearchActivity.ID:
		case BooksListViewActivity.ID:
		case CrossSearchActivity.ID:
		case AnnotationsSearchActivity.ID: 
		{
			// Relative URLs from the child views are made absolute, and synchronizedLoad waits for
			// unpacking if the page is not ready yet.
			String url = (String) MHUtils.MHTransientStore.get(String.class);
			if (url != null &&  iUrlBuilder.anyBookSelected()) {
				url = iUrlBuilder.absoluteURLStringFromRelativeURLString(url);
				synchronizedLoad(url);
			}
		} break;
		case SettingsView.ID:
		{
			// Font size and page style are compared separately, yet one refresh covers both; for
			// example, a changed font size with the same page style sets reload once and refreshes
			// once.
			MHMetadata.HtmlStyle style = (MHMetadata.HtmlStyle) MHUtils.MHTransientStore.get(MHMetadata.HtmlStyle.class);
			if (!style.iFontSize.equals(iWebViewObserver.fontSize())) {
				iWebViewObserver.setFontSize(style.iFontSize);
				reload = true;
			}
			if (!style.iPageStyle.equals(iWebViewObserver.pageStyle())) {
				iWebViewObserver.setPageStyle(style.iPageStyle);
				reload = true;
			}
			if (reload) {
				iWebViewObserver.refresh();
			}
		} break;
		default:
			MHUtils.MHLog.i(getClass().getSimpleName(), "onActivityResult - invalid request code");
			break;
		}
	}

	@Override
	protected boolean onCloseView(){
		// Clears the transient store first, so results left by a child activity are not read again
		// later.
		MHUtils.MHTransientStore.clear();
		boolean closeit = false;
		// Back navigation comes first. With no history left, a running book update sends
		// UPDATE_IN_PROGRESS and keeps the view open; it closes only when neither applies.
		if (iWebViewMetadata.canGoBack()) {
			onGoBackButton(1);
		} else if (BooksUpdate.anyUpdateinProgress()) {
			send(MHDialogs.UPDATE_IN_PROGRESS);
		} else {
			closeit = true;
		}
		return closeit;
	}
	
	@Override
	public void onGoBackButton(int inHowMuch) {
		// Steps back one history entry and loads its URL; a null entry from goBackHistory loads
		// nothing.
		if (iWebViewMetadata.canGoBack()) {
			MHMetadata.History h = iWebViewMetadata.goBackHistory();
			if (h != null) {
				iWebViewObserver.unpackNload(h.url());
			}
		}
	}
	
	@Override
	public void onGoForwardButton(int inHowMuch) {
		// Mirrors onGoBackButton: moves one history entry forward and loads it if one is returned.
		if (iWebViewMetadata.canGoFwd()) {
			MHMetadata.History h = iWebViewMetadata.goForwardHistory();
			if (h != null) {
				iWebViewObserver.unpackNload(h.url());
			}
		}
	}
	
	private void onGoToBookmark(int inBookmarkIndex ) {
		// An index that has no bookmark, such as -1, gives null here and loads nothing.
		MHMetadata.Bookmark b = iWebViewMetadata.bookmarkAt(inBookmarkIndex);
		if (b != null) {
			iWebViewObserver.unpackNload(b.iUrl);
		}
	} 
	
	private void onGoToHistory(int inHistoryIndex) {
		// When no entry exists at the index, nothing loads and only the toolbar state is
		// refreshed.
		MHMetadata.History h = iWebViewMetadata.goToHistory(inHistoryIndex);
		if (h != null) {
			iWebViewObserver.unpackNload(h.url());
		} else {
			updateStateForToolbarButtons();
		}
	}
		
	@Override
	public void onHomeButton(){
		if (iUrlBuilder.anyBookSelected()) {
			String urlpath = "file://"+iUrlBuilder.currentlyViewedBookFolderPath()+"index.html";
			iWebViewObserver.unpackNload(urlpath);
		}
	}
	
	@Override
	public void onInfoButton(){
		// Uses the current book's help page, with html/help.html as the default.
		String helppath = MHCustomisation.helpHtmlForId(iUrlBuilder.isCurrentBookID , "html/help.html");
		String url =  MHSystem.MHResources.urlPath(helppath);
		iWebViewObserver.loadUrl(url);
	}

	@Override
	public boolean onSearch(String query, int startloc) {
		if (iSearchActivitiesSwitch.allowsSwitchToLast()) {
			iSearchActivitiesSwitch.launchLast();
		}
		return false;
	}

	@Override
	public boolean onSearchSuggestion(String query) {
		return onSearch(query, -1);
	}
	
	@Override
	public void onSettingsButton() {
		MHLauncher.startSubActivityForResult(this, SettingsView.class, SettingsView.ID, null);
	}

	@Override
	public void onToolbarAddBookmarkButton() {
		if (iUrlBuilder.anyBookSelected()) {
			iWebViewObserver.bookmarkCurrentPage();
		}
	}

	@Override
	public void onToolbarBookmarksButton() {
		if (iUrlBuilder.anyBookSelected()) {
			MHLauncher.startSubActivityForResult(this, BookmarksViewActivity.class, BookmarksViewActivity.ID, iWebViewMetadata);
		}
	}

	@Override
	public void onToolbarBooksButton() {
		// The books list is not started twice while it is already open.
		if (!MHLauncher.isStarted(BooksListViewActivity.ID)) {
			MHLauncher.startSubActivityForResult(this, BooksListViewActivity.class, BooksListViewActivity.ID, null);
		}
	}

	@Override
	public void onToolbarEditNoteButton() {
		// A note can be edited only when a book is selected and a current page is in the history.
		if (iUrlBuilder.anyBookSelected()) {
			if (iWebViewMetadata.currentHistory() != null) {
				send(MHDialogs.EDIT_NOTE);
			}
		} 
	}

	@Override
	public void onToolbarHistoryButton() {
		if (iUrlBuilder.anyBookSelected()) {
			MHLauncher.startSubActivityForResult(this, HistoryViewActivity.class, HistoryViewActivity.ID, iWebViewMetadata);
		}
	}
	
	@Override
	public void onToolbarSearchButton() {
		onSearch(null, -1);
	}

	@Override
	public void onToolbarToolsButton() {
		if (LocalBooks.iLocalBooks.hasTools()) {
			MHToolViewController.Launcher.show(this, iUrlBuilder);
		}
	}
	
	@Override
	public void refreshNote(String inUrl) {
		 ((MHWebViewUIbinder)iMHUIBinder).positionViews(inUrl);
	}
	
	@Override
	public void reloadFrom( MHUtils.MHUrl url, boolean inUpdateNote) {
		iWebViewObserver.reloadFrom(url.unescape());
		if (inUpdateNote) {
			AnnotationsThread.updateWith(null, url.getPath());
		}
	}

	@Override
	protected void resume() {
		iWebViewObserver.setLogPageOnCompletion(false);
	}
	
	@Override
	public void saveHtml(String html, MHUtils.MHUrl url, boolean inUpdateNote) {
		iWebViewObserver.saveHtml(html, url);
		if (inUpdateNote) {
			AnnotationsThread.updateWith(html, url.getPath());
		}
	}
	
	@Override
	public void saveHtmlandReloadFrom(String html, MHUtils.MHUrl url, boolean inUpdateNote){
		// saveHtml is called with false so that the annotation update happens only once, inside
		// reloadFrom.
		if (html != null) {
			saveHtml(html, url, false);
		}
		reloadFrom(url, inUpdateNote);
	} 

	@Override
	public void saveState(Map<String, Object> outState) {
		if (iUrlBuilder.anyBookSelected()) {
			saveEditedChangesInTheCurrentHtml();
			iWebViewObserver.completeHistoryFromCurrentPage();
		}
	}

	@Override
	public void loadState(Map<String, Object> inState) {
		// Only a null state restores the page; MSG_BOOK_CLOSED in the handler saves and then calls
		// this with null to reload the current book.
		if (inState != null) {
			return;
		}
		String url = null;
		if (iUrlBuilder.anyBookSelected()) {
			iWebViewMetadata.load(iUrlBuilder.isCurrentBookID);
			url = iWebViewMetadata.restoreForCurrentBookID(iUrlBuilder, null);
		} else {
			// Without a selected book, an expired session shows the book error page and sends
			// AUTHENTICATION_FAILED; otherwise the no-books page is shown, and the assertion
			// allows that only in multi-book mode.
			MHUserAuthentication auth = MHUserAuthentication.UserAuthentication(); 
			boolean isexpired = (auth != null && auth.shouldExit());
			Assert.assertTrue(!LocalBooks.iLocalBooks.singleBookOnly() || isexpired);
			url = MHSystem.MHResources.urlPath(isexpired ? "html/book_error.html" : "html/no_books.html" );
			if (isexpired) {
				send(MHDialogs.AUTHENTICATION_FAILED);
			}
		}
		// On first launch the intro page replaces the restored URL, and the registration prompt
		// and books list are skipped.
		if(LocalBooks.iLocalBooks.firstLaunch()){
			String helppath = MHCustomisation.introHtmlForId(iUrlBuilder.isCurrentBookID , "html/help.html");
			url =  MHSystem.MHResources.urlPath(helppath);
			iWebViewObserver.loadUrl(url);
		} else {
			if(DrCApplication.showUserIdRegistration()){
				send(MHDialogs.REGISTER_USER_ID);
			}
			// Book pages go through unpackNload; resource pages reset the observer, load directly
			// and open the books list for a choice.
			if (iUrlBuilder.anyBookSelected()) {
				iWebViewObserver.unpackNload(url);
			} else {
				iWebViewObserver.reset();
				iWebViewObserver.loadUrl(url);
				onToolbarBooksButton();
			}
		}
		updateStateForToolbarButtons();
		{
			// MSG_SET_TITLE sets the title from the current book id unless a fixed viewer title is
			// configured.
			MHSystem.MHMessage msg = obtainMHMessage(MSG_SET_TITLE);
			msg.setObj(iUrlBuilder.isCurrentBookID);
			send(msg);
		}
		// Runs after the page is chosen, so copy, swipe and tracking follow the book that is now
		// current.
		configureForCurrentBook();
	}
	
	protected void synchronizedLoad(String url) {
		// If unpackNload reports false, this waits for LocalBooks to finish unpacking and tries
		// once more, even when the wait was interrupted; the second result is not checked.
		boolean done = iWebViewObserver.unpackNload(url);
		if (!done) {
			try {
				LocalBooks.iLocalBooks.waitDoneUnpacking();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			iWebViewObserver.unpackNload(url);
		}
	}
	
	@Override
	public void setUid(String uid) {
		if( uid != null &&
			uid.length() > 3 /* sanity check*/){
			MHWidget.MHBubble.showText(MHSystem.MHResources.get().getString(MHSystem.MHResources.EMAIL_REGISTRATION_INPROGRESS));
			
			String url = MHCustomisation.emailRegistrationUrlForId(iUrlBuilder.isCurrentBookID, uid);
			MHHttpConnection.RunUrlRequest urlrq = new MHHttpConnection.RunUrlRequest(
					url, 
					MHSystem.MHResources.EMAIL_REGISTRATION_SUCCESS, 
					MHSystem.MHResources.EMAIL_REGISTRATION_FAILURE,
					"userIdRegistered");
			
			Thread networkthread = new Thread(urlrq);
			networkthread.start();
		}
	}

	@Override
	public void viewStarted() {
	}

	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}

	@Override
	public String getUid() {
		return MHEventLog.userId();
	}
	
	/**
	 * Switching books clears the cache and the metadata and loads the new book's metadata; a null
	 * URL restores the book's saved page, and with no book selected the no-books page and books
	 * list appear.
	 */
	private void showNewContentWithUrl(String url){
		MHUtils.MHLog.i("multibook", "showNewContentWithUrl");
		iWebViewObserver.clearCache();
		iWebViewObserver.iWebViewMetadata.clear();
		if (iWebViewObserver.iUrlBuilder.anyBookSelected()) {
			iWebViewObserver.iWebViewMetadata.load(iWebViewObserver.iUrlBuilder.isCurrentBookID);
			if(url == null){
				url = iWebViewObserver.iWebViewMetadata.restoreForCurrentBookID(iWebViewObserver.iUrlBuilder, null);
			}
		} else {
			url = MHSystem.MHResources.urlPath("html/no_books.html");
		}
		if (iWebViewObserver.iUrlBuilder.anyBookSelected()) {
			synchronizedLoad(url);
		} else {
			iWebViewObserver.iWebViewMetadata.clear();
			iWebViewObserver.loadUrl(url);
			onToolbarBooksButton();
		}
		{
			MHSystem.MHMessage msg = obtainMHMessage(MSG_SET_TITLE);
			msg.setObj(iUrlBuilder.isCurrentBookID);
			send(msg);
		}
		configureForCurrentBook();
	}
	
	private void refreshAfterUpdate(MHMetadata.BookListEntry inBookListEntry, final String inIntegrityChecksum){
		// A null entry is ignored; the integrity check gets a null book id for the current book
		// and the short id for any other book.
		if (inBookListEntry== null) {
			return;
		}
		if (inIntegrityChecksum != null) {
			String bookid = inBookListEntry.isCurrentBook() ? null : inBookListEntry.shortBookId();
			iWebViewObserver.iWebViewMetadata.runIntegrityCheckFor(bookid, inIntegrityChecksum);
		}
		updateStateForToolbarButtons();
		if (inBookListEntry.isCurrentBook()) {
			// refresh the current content
			boolean refreshed = iWebViewObserver.refresh();
			if (!refreshed ) {
				onHomeButton();
			}
		}
	}
	
	public void updateStateForToolbarButtons()
	{
		// Does nothing while the static search switch is null, that is, before create() or after
		// destroy().
		if (iSearchActivitiesSwitch != null) {
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.BACK_BTN).setEnabled(iWebViewMetadata.canGoBack());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.FWD_BTN).setEnabled(iWebViewMetadata.canGoFwd());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.EDITNOTE_BTN).setEnabled(iWebViewMetadata.currentHistory() != null);
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.ADDBOOKMARKS_BTN).setEnabled(iWebViewMetadata.currentHistory() != null);
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.GOHOME_BTN).setEnabled(iUrlBuilder.anyBookSelected());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.SHOWHISTORY_BTN).setEnabled(iUrlBuilder.anyBookSelected());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.SHOWBOOKMARKS_BTN).setEnabled(iUrlBuilder.anyBookSelected());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.SEARCH_BTN).setEnabled(iSearchActivitiesSwitch.allowsSwitchToLast());
			MHWidget.MHImageButton.get(this, MHWidget.MHImageButton.TOOLS_BTN).setVisible(LocalBooks.iLocalBooks.hasTools());
		}
	}
}
