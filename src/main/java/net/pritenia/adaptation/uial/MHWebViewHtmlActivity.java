/*
 * Runs the text-selection actions of an HTML page shown in a web view: highlight, remove all
 * highlights, search and copy. A selection asks the page's JavaScript for the selected text, then
 * fills and shows a quick-action menu with only the actions the selection permits. Most page work
 * is asynchronous: scripts run through the JS dispatcher, and the page sends results back to a
 * callback object's usClbk or doHighlight method. Annotated or highlighted HTML is rebuilt in
 * iMHHtml and passed to the MHHtmlIntf host to be saved or reloaded. initMHWebViewHtmlActivity
 * must be called before any of this, because every path uses the web view and dispatcher without
 * null checks.
 */
package net.pritenia.adaptation.uial;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.londatiga.android.QuickAction;
import com.londatiga.android.QuickAction.OnActionItemClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils.MHLog;
import net.pritenia.adaptation.elements.MHUtils.MHRange;
import net.pritenia.adaptation.elements.MHUtils.MHString;
import net.pritenia.adaptation.elements.MHUtils.MHUrl;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.sal.MHJSDispatcher.JSDispatcherContext;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

public abstract class MHWebViewHtmlActivity extends MHViewController implements MHuiHandlers.MHQuickActionMenuIntf, OnActionItemClickListener{
	private MHWebView iCurrentWebView = null;
	private MHJSDispatcher iJSDispatcher = null;
	private MHHtmlIntf iMHHtmlIntf = null;
	protected MHHtml iMHHtml = new MHHtml();
	
	String iCurrentSelection = null;
	
	/**
	 * Script that toggles the highlight on the current selection and returns its answer under the
	 * request id put in place of %d. doHighlight acts only on the answer "Y".
	 */
	public static final String highlightToggle4HtmlSelection = 	"window.d0xP.rtnValA(%d,highlightToggle4HtmlSelection());";
	/**
	 * Wraps a call so that it evaluates to null when the named window function is undefined. The
	 * first %s is the function name and the second is the call expression.
	 */
	private static final String saveJsExecute = "(function(){if (typeof window.%s  != \"undefined\"){ return %s; } return null;})()";
	/**
	 * Returns two values under the same request id: first the edited annotations (or '' when the
	 * function is missing), then the page's plain HTML if getPlainHTML exists. Callback.usClbk
	 * depends on this order.
	 */
	private static final String fetchAnnotationsJs =
					   "if (typeof window.fetchNClearAnnotations != \"undefined\") " +
					   "{" + 
					       "window.d0xP.rtnVal(%d, window.fetchNClearAnnotations());" +
					   "}" +
					   "else{" +
					       "window.d0xP.rtnVal(%d, '');" +
					   "}" +
					   "if (typeof window.getPlainHTML  != \"undefined\")" +
					   "{" +
					       "window.d0xP.rtnVal(%d, window.getPlainHTML());" +
					   "}";

	/**
	 * Host side that owns storage and reloading of the page files. Every call into it from this
	 * class is guarded by a null check, except Callback.run.
	 */
	public interface MHHtmlIntf {
		void saveHtmlandReloadFrom(String selHtml, MHUrl url, boolean bAnnotationChanged);
		void saveHtml(String selHtml, MHUrl url, boolean bAnnotationChanged);
		void reloadFrom(MHUrl url, boolean aCache);
		BookListEntry getCurrentBook();
	}

	/**
	 * Collects the two asynchronous results of fetchAnnotationsJs, saves the merged HTML, and,
	 * when the page changed, reloads it on the UI thread.
	 */
	class Callback implements Runnable{
		String editedAnnotations = null;
		String iUrl = null;
		boolean ibHighlight = false;
		boolean iReloadPage = false;
		
		public Callback(String aUrl, boolean bHighlight){
			ibHighlight = bHighlight;
			iUrl = aUrl;
			
		}
		/**
		 * Parses the annotation string into a map of message id to text and merges it into the
		 * HTML. Each entry starts at a delimiter; its id is the 10 characters beginning two past
		 * the delimiter's start, and its text runs to the next delimiter or to the end of the
		 * string. For a highlight with no annotations, the current HTML is saved unchanged.
		 * Nothing is saved when html stays null.
		 */
		private void saveEditedAnnotations(){
			String html = null;
			boolean bAnnotationChanged = true;
			if (editedAnnotations != null && editedAnnotations.length() > 3){
				Map<String, String> dict = new HashMap<String, String>();
				String annot = editedAnnotations.replaceAll("'", "");
				MHRange r = new MHRange();
				r.location = annot.indexOf(delim);
				r.length = delim.length();
				int annotL = annot.length();
				// The end of the loop comes from rangeOfString returning location -1, which is
				// then used as the last text's end.
				while (r.location != -1){
					r.location += 2;
					r.length = 10;
					String msgId = annot.substring(r.location, r.location+r.length);
					r.location += r.length;
					r.length = annotL - r.location;
					MHRange r1 = MHString.rangeOfString(annot, delim, r);
					String s;
					if (r1.location == -1)
						s = annot.substring(r.location);
					else
						s = annot.substring(r.location, r1.location); 
					r = r1;
					dict.put(msgId, s);
				}
				html = iMHHtml.insertAnnotationsFrom(dict);
				iReloadPage = true;
				
			}
			else if (ibHighlight){
				html = iMHHtml.currentHtml();
			}
			
			if (html != null){
				MHUrl url = MHUrl.parse(iUrl);
				saveHtml(html, url, bAnnotationChanged);
			}
		}
		
		// First call delivers the edited annotations, the following one the page's plain HTML
		public void usClbk(String aS, Object aRtnVal){
			if (editedAnnotations == null){
				editedAnnotations = aS;
			}
			else if (aS != null && aS.length() > 64){
				iMHHtml.setCurrentHtml(aS);
				if (ibHighlight)
					iMHHtml.anchorHighlightsNAnnotations();
				saveEditedAnnotations();
				if ((ibHighlight || iReloadPage) && iMHHtmlIntf != null){
					iMHHtml.removeAttachements4deletedNotes(iUrl);
					// The reload is posted to the UI thread through run(), because web view calls
					// must not be made from the JavaScript callback's thread.
					MHSystem.UIThreadMessageHandler.run(this);
				}
			}
		}
		@Override
		public void run() {
			String surl = iCurrentWebView.getUrl();
			MHUrl url = MHUrl.parse(surl);
			iMHHtmlIntf.reloadFrom(url, false);
		}
		
	}
	/**
	 * Called with the answer to highlightToggle4HtmlSelection. On "Y" it fetches annotations and
	 * HTML so that the new highlight is anchored and saved.
	 */
	public void doHighlight(String aS, Object aRtnVal){
		if (aS != null && aS.equals("Y")){
			Callback clbk = new Callback(iCurrentWebView.getUrl(), true);
			JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(clbk, "usClbk", null);
			iJSDispatcher.jsExecuteA(iCurrentWebView, fetchAnnotationsJs, ctx, false);
			
		}
	}
	/**
	 * Copies the selection returned by getHtmlSelection as text/html. The clipboard label is the
	 * book's short name plus " copy", or empty when there is no book. Empty selections are
	 * ignored.
	 */
	class CopyCallback{
		public void usClbk(String aS, Object aRtnVal){
			if(aS != null && aS.length() > 0 ){
				MHSystem.MHClipboard clp = new MHSystem.MHClipboard();
				BookListEntry be = iMHHtmlIntf != null ? iMHHtmlIntf.getCurrentBook() : null; 
				clp.putTextWithLabel(aS, be != null ? be.nameShortSafe() + " copy" : "", "text/html");
			}
		}	
	}
	
	/**
	 * Receives the selection and opens the quick-action menu anchored at the given rectangle.
	 */
	class CreateContextMenuCallback{
		RectF iRectOfInterest;
		
		CreateContextMenuCallback(RectF aRectOfInterest){
			iRectOfInterest = aRectOfInterest;
		}
		public void usClbk(String aS, Object aRtnVal){
			// Everything up to and including the first delimiter is dropped, so only the selected
			// text is kept. Without a delimiter the whole answer is used.
			MHRange r = MHString.rangeOfString(aS,MHWebViewHtmlActivity.delim,null);
			String s;
			if (r.location != -1){
				s = aS.substring(r.location + r.length);
			}
			else
				s = aS;
			iCurrentSelection = s;
			// The quick action is passed as the ContextMenu, so the same onCreateContextMenu fills
			// both kinds of menu.
			onCreateContextMenu(iQuickAction, null, null);
			if (iQuickAction.hasVisibleItems())
				iQuickAction.show(new Rect(Math.round(iRectOfInterest.left), Math.round(iRectOfInterest.top),
						Math.round(iRectOfInterest.right), Math.round(iRectOfInterest.bottom)), currentWebView(), 1);
			
		}
		
	}
	/**
	 * Non-null only while enableContextMenu(true) is in effect on a touch web view;
	 * createQuickActionMenu does nothing when it is null.
	 */
	MHQuickActionAsContextMenu iQuickAction = null;
	
	protected void initMHWebViewHtmlActivity(MHWebView aWeb, MHJSDispatcher aJSDispatcher, MHHtmlIntf aMHHtmlIntf){
		this.iCurrentWebView = aWeb;
		this.iJSDispatcher = aJSDispatcher;
		iMHHtmlIntf = aMHHtmlIntf;
	}

 
    public WebView currentWebView(){
    	return (WebView)iCurrentWebView.getWebView();
    }
    
    public void setCurrentWebView(WebView aCurrentWebView){
    	// A new wrapper is created on each call, replacing the one given to
    	// initMHWebViewHtmlActivity.
    	iCurrentWebView = new MHWebView(aCurrentWebView);
    }

	static String delim="@#0x";
	
	/**
	 * Synchronously reads the page's plain HTML into iMHHtml. The result is null when the page
	 * lacks getPlainHTML.
	 */
	public void retainHtmlSource(){
		String html = iJSDispatcher.jsExecuteToString(iCurrentWebView, String.format(saveJsExecute, "getPlainHTML", "getPlainHTML()"));
		iMHHtml.setCurrentHtml(html);
	}
	void keyboardShow(){
		iJSDispatcher.jsExecuteToString(iCurrentWebView, String.format(saveJsExecute, "selectAnnotationText", "selectAnnotationText()"));
	}
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    private static final int MENU_TOGGLE_HIGHLITE = 1;
    private static final int MENU_REMOVEALL_HIGHLITES = 2;
    private static final int MENU_SEARCH = 3;
    private static final int MENU_COPY = 4;

    /**
     * Decides whether a menu action is offered: highlight needs a selection off the home page,
     * remove-all needs the page script to return a non-empty string, copy needs a touch view that
     * allows it, and search needs a one-word selection. For example, "hello" passes the search
     * check and "hello world" does not.
     */
    private boolean canPerformAction(int action){
    	
    	String res = null;
    	if (action == MENU_TOGGLE_HIGHLITE){
    		String url = iCurrentWebView.getUrl();
    		if (MHUrlBuilder.isHomePage(url))
    			res = null;
    		else
    			res = iCurrentSelection;
    	}
    	else if (action == MENU_REMOVEALL_HIGHLITES){
    		res = iJSDispatcher.jsExecuteToString(iCurrentWebView, "enableRemoveAllHighlights()");
    	}
    	else if (action == MENU_COPY){
    		if (currentWebView() instanceof MHWebViewTouch && ((MHWebViewTouch)currentWebView()).allowCopy())
    			res = "Y";
    	}
    	else if (action == MENU_SEARCH){
    		res = iCurrentSelection;
    		// Search is offered only for a single word
    		Pattern pt = Pattern.compile("[\\s.,:;<>]+",Pattern.MULTILINE);
    		if (pt.matcher(res).find())
    			res  = null;
    	}
    	
    	return res != null && res.length() > 0;
    	
    }

    @Override
    public void createQuickActionMenu(RectF aRectOfInterest){
    	// The old items and selection are cleared before the asynchronous request, so a late
    	// answer cannot show stale actions.
    	if (iQuickAction != null){
	    	iQuickAction.clearActionItems();
	    	iCurrentSelection = null;
	    	CreateContextMenuCallback clbk = new CreateContextMenuCallback(aRectOfInterest);
	    	JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(clbk, "usClbk", null);
	    	iJSDispatcher.jsExecuteA(iCurrentWebView, "getHtmlSelection()", ctx, true);
    	}
    	
    }
    @Override
    public boolean dismissQuickActionMenu(){
    	boolean rv = false;
    	if (iQuickAction != null && iQuickAction.isVisible()){
    		rv = true;
    		iQuickAction.dismiss();
    	}
    	return rv;
    }
    
    /**
     * Only touch web views get a quick-action menu. Enabling keeps an existing menu instead of
     * building a new one.
     */
    protected void enableContextMenu(boolean bOn){
    	if (currentWebView() instanceof MHWebViewTouch){
	    	if (bOn){
	    		if (iQuickAction == null){
			    	iQuickAction = new MHQuickActionAsContextMenu(this);
			    	iQuickAction.setOnActionItemClickListener(this);
	    		}
	    	}
	    	else{
	    		iQuickAction = null;
	    	}
    	}
    }
    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	if (canPerformAction(MENU_TOGGLE_HIGHLITE))
    		menu.add(0, MENU_TOGGLE_HIGHLITE, R.drawable.pencil_ic, "Highlight");
    	if (canPerformAction(MENU_REMOVEALL_HIGHLITES))
    		menu.add(0,MENU_REMOVEALL_HIGHLITES,R.drawable.trashbin_ic, "Remove All");
    	if (canPerformAction(MENU_SEARCH))
    		menu.add(0,MENU_SEARCH,R.drawable.search_ic, "Search");
    	if (canPerformAction(MENU_COPY))
    		menu.add(0,MENU_COPY,R.drawable.menu_copy_ic, "Copy");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// Routes standard context-menu picks through the same switch as the quick-action picks,
		// with no source and position 0.
		onActionItemSelected(null, 0, item.getItemId());
		return true;
	}
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}
    public void onSelectionChanged(){
    	MHLog.i(getClass().getSimpleName(),"onSelectionChanged()");
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		  // onCreate is the step that registers this class with a touch web view, so quick-action
		  // requests from the view reach createQuickActionMenu.
		  super.onCreate(savedInstanceState);
		 // iCurrentWebView must already be set here, or currentWebView() fails.
		 if (currentWebView() instanceof MHWebViewTouch)
			  ((MHWebViewTouch)currentWebView()).setMHQuickActionMenuIntf(this);
		  
	}
	@Override
    protected void onResume() {
        super.onResume();
    	
    }

    @Override
    protected void onPause() {
       super.onPause();
    }

    
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
    public void saveHtml(String aHtml, MHUrl aFileUrl, boolean bAnnotationChanged){
		if (iMHHtmlIntf != null){
			iMHHtmlIntf.saveHtml(aHtml, aFileUrl, bAnnotationChanged);
		}
	}
    public void saveHtmlandReloadFrom(String aHtml, MHUrl aFileUrl, boolean bPageRestored){
		if (iMHHtmlIntf != null){
			iMHHtmlIntf.saveHtmlandReloadFrom(aHtml, aFileUrl, bPageRestored);
		}
	}

    public void saveEditedChangesInTheCurrentHtml(){
		Callback clbk = new Callback(iCurrentWebView.getUrl(), false);
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(clbk, "usClbk", null);
		iJSDispatcher.jsExecuteA(iCurrentWebView, fetchAnnotationsJs, ctx, false);
		
	}
    /**
     * Removes all highlights by deleting the saved page file at the current URL's path, dropping
     * the cached HTML, and asking the host to save nothing and reload.
     */
    private void restorePage(){
    	String surl = iCurrentWebView.getUrl();
    	MHUrl url = MHUrl.parse(surl);
    	    	
    	File f = new File(url.getPath());
    	f.delete();
    	iMHHtml.setCurrentHtml(null);	
    	saveHtmlandReloadFrom(null, url, true);
    }
    private void onCopy(){
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(new CopyCallback(), "usClbk", null);
		iJSDispatcher.jsExecuteA(iCurrentWebView, "getHtmlSelection()", ctx, true);
    }
    /**
     * Delegates to MHHtml to collect the annotation media found in the given directory.
     */
    public String onAnnotationAttachementsChangedInDir(String aDir){
		return MHHtml.getAnnotationMediaFromDir(aDir);
    }
    
    
    private void search(){
		doSearch(iCurrentSelection);
    }
    @Override
	public void onActionItemSelected(QuickAction source, int pos, int actionId) {
    	
    	switch (actionId){
			case MENU_TOGGLE_HIGHLITE:
				highlight();
				break;
			case MENU_REMOVEALL_HIGHLITES:
				restorePage();
				break;
			case MENU_SEARCH:
				search();
				break;
			case MENU_COPY:
				onCopy();
				break;
			default:
				break;
		}
	}

    /**
     * The page's answer comes back to doHighlight on this activity.
     */
    private void highlight(){
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(this, "doHighlight", null);
		iJSDispatcher.jsExecuteA(iCurrentWebView, highlightToggle4HtmlSelection, ctx, false);
	
    }

    /**
     * Implemented by subclasses to search for the selected word. Only single-word selections reach
     * it.
     */
    protected abstract void doSearch(String aSelection);    
}
