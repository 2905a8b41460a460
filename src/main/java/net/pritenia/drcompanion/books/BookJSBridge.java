/*
 * Connects native code to the book pages shown in an MHWebView. It registers an MHJSDispatcher
 * under the script name d0xP, so injected scripts return values through window.d0xP.rtnVal. Those
 * values reach a local callback method named usClbk, called once per value.
 * unfoldedSectionsNScrollYA fills a History from the page in a fixed order: scroll offset, title,
 * description, then the display and id of each soft-content element, then @DONE. @DONE makes it
 * store the metadata. restoreHistoryForCurrentPage replays such a History into the page. The
 * remaining methods inject scripts for the annotation button, media JSON and version setup.
 * iLogPage and iLogPageCurrent link setLogPageOnCompletion to the page-access logging in the
 * callback.
 */
package net.pritenia.drcompanion.books;

import java.util.Iterator;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.uial.MHWebView;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

public class BookJSBridge
{
    MHWebView                          iWebView = null;
    public MHJSDispatcher              iJSDispatcher = new MHJSDispatcher();
    
    /**
     * Logging requested by setLogPageOnCompletion; it is copied to iLogPageCurrent on each
     * description callback.
     */
    boolean                            iLogPage = false;
    boolean                            iLogPageCurrent = false;
    
    public BookJSBridge(MHWebView aWebView)
    {
        iWebView = aWebView;
        // Pages reach this dispatcher as window.d0xP, the name every injected script below uses.
        iWebView.addJavascriptInterface(iJSDispatcher, "d0xP");  
    }
    
    void unfoldedSectionsNScrollYA(final MHUrlBuilder aMHUrlBuilder, final MHMetadata.History aHistory, final boolean aSynch, final WebViewMetadata aWebViewMetadata)
    {
        // The dispatcher is given this object and the method name usClbk as a string, so the name
        // must stay in step with the method.
        class Callback
        {
            MHMetadata.History iHistory = null;
            MHUrlBuilder iUrlBuilder = null;
            WebViewMetadata iWebViewMetadata = null;
            
            public Callback(MHMetadata.History aHistory, MHUrlBuilder aUrlBuilder, WebViewMetadata aWebViewMetadata)
            {
                iHistory = aHistory;
                iUrlBuilder = aUrlBuilder;
                iWebViewMetadata = aWebViewMetadata;
            }
            
            public void usClbk(String title, Object object)
            {
                // Which field a value fills depends on which fields are still unset, so the reset
                // before the script runs is needed for this order to work.
                if (iHistory.inScrollY == -1)
                {
                    try {
                         // A fractional offset such as 12.5 fails parseInt, leaves -1, and is then
                         // clamped to 0, as is any non-number.
                         iHistory.inScrollY = Integer.parseInt(title);
                    } catch (Exception exc){}
                    
                    if (iHistory.inScrollY < 0)
                        iHistory.inScrollY = 0;
                }
                else
                if (iHistory.iTitle == null)
                    iHistory.iTitle = title;
                else
                if (iHistory.iDescription == null)
                {
                    // The event is logged only if logging was requested before the previous
                    // completion. iLogPageCurrent is updated only after the check, so
                    // setLogPageOnCompletion takes effect one run later.
                    iHistory.iDescription = title;
                    if (iLogPageCurrent)
                    {
                        // Fallback order: the page title if not empty, else the description, else
                        // the page URL made relative by the builder.
                        String theTitle = null;
                        if ((iHistory.iTitle != null) && (iHistory.iTitle.length() > 0))
                            theTitle = iHistory.iTitle;
                        else
                        if ((title != null) && (title.length() > 0))
                            theTitle = title;

                        if ((theTitle == null) && (iUrlBuilder != null))
                            theTitle = iUrlBuilder.relativeURLStringFromAbsoluteURLString(iHistory.url());
                        
                        MHEventLog.log(new MHEventLog.MHPageAccessEvent(iUrlBuilder.isCurrentBookID, theTitle));
                    }
                    
                    iLogPageCurrent = iLogPage;
                }
                else 
                if (title.equals("@DONE"))
                {
                    // Only the asynchronous path passes metadata; with null nothing is stored.
                    if (iWebViewMetadata != null)
                    {
                        iWebViewMetadata.storeCurrentHistoryToHistories();
                        iWebViewMetadata.store(iUrlBuilder.isCurrentBookID);
                    }
                }
                else
                {
                    // The script sends display before id for each element. A block display opens a
                    // new section with a null id, and the next value fills that id. For display
                    // none, neither value matches, so both are ignored and only block sections are
                    // kept.
                    Vector<Object> sectionsV = iHistory.iUnfoldedDivSections;
                    int whereIs = sectionsV.size();
                    boolean done = false;
                    if (whereIs > 0)
                    {
                        MHMetadata.UnfoldedSections section = (MHMetadata.UnfoldedSections)sectionsV.elementAt(whereIs - 1);
                        if (section.iId == null)
                        {
                            section.iId = title;
                            done = true;
                        }
                    }
                    if (!done)
                    {
                        if (title.compareTo("block") == 0)
                        {
                            MHMetadata.UnfoldedSections newS = new MHMetadata.UnfoldedSections();
                            newS.iDisplayStyle = title;
                            iHistory.iUnfoldedDivSections.add(newS);
                        }
                    }
                }
            }
        }
        
        
        // Resets the fields the callback uses to tell its values apart; an existing sections list
        // is cleared and reused.
        aHistory.inScrollY = -1;
        aHistory.iTitle = null;
        aHistory.iDescription = null;
        if (aHistory.iUnfoldedDivSections != null)
            aHistory.iUnfoldedDivSections.clear();
        else
            aHistory.iUnfoldedDivSections = new Vector<Object>();
        
        Callback callback = new Callback(aHistory, aMHUrlBuilder, aWebViewMetadata);
        MHJSDispatcher.JSDispatcherContext jsContext = iJSDispatcher.new JSDispatcherContext(callback, "usClbk", null);

        // Both branches send the same script; the flag only chooses synchronous or asynchronous
        // execution through the dispatcher.
        if (aSynch)
            iJSDispatcher.jsExecuteS(iWebView, "window.d0xP.rtnVal(%d, scrollY);" +
                                    "window.d0xP.rtnVal(%d, document.title);" +  
                                    "var bkm = document.getElementById('pritenia-bookmark-description');" +
                                    "if (bkm != null) {" +
                                    "window.d0xP.rtnVal(%d, bkm.content);" +
                                    "} else {" +
                                    "window.d0xP.rtnVal(%d, '');}" +
                                    "var elements = document.getElementsByClassName('soft-content');" + 
                                    "if (elements != null) {" + 
                                    "for (var i=0; i < elements.length; i++ ){" + 
                                    "var id = elements[i].id;" +
                                    "var disp = document.getElementById(id).style.display;"+
                                    "window.d0xP.rtnVal(%d, disp);" + 
                                    "window.d0xP.rtnVal(%d, id);" +
                                    "}" +
                                    "window.d0xP.rtnVal(%d, '@DONE');" + 
                                    "};", jsContext, false);
        else
            iJSDispatcher.jsExecuteA(iWebView, "window.d0xP.rtnVal(%d, scrollY);" +
                                    "window.d0xP.rtnVal(%d, document.title);" +  
                                    "var bkm = document.getElementById('pritenia-bookmark-description');" +
                                    "if (bkm != null) {" +
                                    "window.d0xP.rtnVal(%d, bkm.content);" +
                                    "} else {" +
                                    "window.d0xP.rtnVal(%d, '');}" +
                                    "var elements = document.getElementsByClassName('soft-content');" + 
                                    "if (elements != null) {" + 
                                    "for (var i=0; i < elements.length; i++ ){" + 
                                    "var id = elements[i].id;" +
                                    "var disp = document.getElementById(id).style.display;"+
                                    "window.d0xP.rtnVal(%d, disp);" + 
                                    "window.d0xP.rtnVal(%d, id);" +
                                    "}" +
                                    "window.d0xP.rtnVal(%d, '@DONE');" + 
                                    "};", jsContext, false);
    }
    
    public void completeHistoryFromCurrentPageA(final MHUrlBuilder aMHUrlBuilder, final MHMetadata.History aHistory, final WebViewMetadata aWebViewMetadata)
    {
        String url = iWebView.getUrl();
        // Runs only when the History belongs to the page now shown; otherwise it only logs.
        if ((aHistory != null) && aHistory.url().equals(url))
            unfoldedSectionsNScrollYA(aMHUrlBuilder, aHistory, false, aWebViewMetadata);
        else
        {
            MHUtils.MHLog.i(getClass().getSimpleName(), "completeHistoryFromCurrentPageA did nothing");
        }
    }

    public void restoreHistoryForCurrentPage(final MHMetadata.History aHistory)
    {
    	String expr = "";
    	
    	if (aHistory != null)
    	{
			if (aHistory.iUnfoldedDivSections != null)
			{
				if (aHistory.iUnfoldedDivSections.size() > 0)
				{
					Iterator<Object> itrDS = aHistory.iUnfoldedDivSections.iterator();
					String sectionCalls = "";
					while (itrDS.hasNext())
					{
						MHMetadata.UnfoldedSections section = (MHMetadata.UnfoldedSections) itrDS.next();
						// For a section with id a and style block this adds
						// changeState('a','block'); and one updateState(); follows all calls.
						sectionCalls = sectionCalls + "changeState('" + section.iId + "','" + section.iDisplayStyle + "');";
					}
					expr += sectionCalls + "updateState();";
				}
			}
			// Offsets of 0 and 1 cause no scroll, which also covers the 1 that
			// currentlyScrolledToPosition reports for the top.
			if (aHistory.inScrollY > 1)
				expr += "window.scrollTo(0," + aHistory.inScrollY +");";
			
			// A History with no sections and no scroll sends no script.
			if (expr.length() > 0)
				iJSDispatcher.jsExecuteA(iWebView, expr, null, false);
		}
	}

	public MHMetadata.History createHistoryForPage(String url) 
	{
		MHUtils.MHLog.i(getClass().getSimpleName(), "getHistoryForCurrentPage");
		MHMetadata.History history = null;
		// Gives null for non-file URLs and for pages from the app's resources, so callers must
		// handle no History.
		if (MHUtils.MHUrl.isFileUrl(url) && !MHUrlBuilder.isPageFromResources(url))
		{
			history = new MHMetadata.History();
			history.setUrl(url);
		}
		return history;
	}
    
    public void getTitleNDescription(final MHMetadata.History aHistory)
    {
        class Callback
        {
            MHMetadata.History iHistory = null;
            
            public Callback(MHMetadata.History aHistory)
            {
                iHistory = aHistory;
            }
            
            public void usClbk(String title, Object object)
            {
                // If iTitle is already set on entry, both values go to iDescription and the later
                // one wins.
                if (iHistory.iTitle == null)
                    iHistory.iTitle = title;
                else
                    iHistory.iDescription = title;
            }
        }
        Callback callback = new Callback(aHistory);
        MHJSDispatcher.JSDispatcherContext jsContext = iJSDispatcher.new JSDispatcherContext(callback, "usClbk", null);

        iJSDispatcher.jsExecuteS(iWebView, "window.d0xP.rtnVal(%d, document.title);" +  
                                 "var bkm = document.getElementById('pritenia-bookmark-description');" +
                                 "if (bkm != null) {" +
                                 "window.d0xP.rtnVal(%d, bkm.content);" +
                                 "} else {" +
                                 "window.d0xP.rtnVal(%d, '');}",
                                 jsContext, false);
    }
    
    /**
     * Filled by String.format with the URL that the button's click opens. It adds the element only
     * when none with id s8765 exists, placed 7px from the top and 30px left of the body's right
     * edge.
     */
    private static final String addSaveAnnotationBtnJs = 
        "if (typeof(YAHOO) == 'undefined') {alert('util.dom functionality missing');return;}" +
        "var annotBtn = " +
        "'<input type=\"image\" alt=\"notes\" onclick=\"window.open(\\'%s\\')\" src=\"../../images/balloons/pencil_ic_bckgr.png\" id=\"s8765\" >';" +
        "if (!document.getElementById(\"s8765\")) {" +
        "var annotDiv = document.createElement('div');" +
        "annotDiv.id = 's8765';" +
        "document.body.appendChild(annotDiv);" +
        "YAHOO.util.Dom.setStyle(annotDiv,'position','absolute');" +
        "var region = YAHOO.util.Dom.getRegion(document.body);" +
        "YAHOO.util.Dom.setStyle(annotDiv,'top','7px');" +
        "var left = new String(region.right - region.left - 30);" +
        "left += 'px';" +
        "YAHOO.util.Dom.setStyle(annotDiv,'left',left);" +
        "annotDiv.innerHTML = annotBtn;" +
        "}";
    
    /**
     * Loops until no element with id s8765 remains, so repeated inserts are all removed.
     */
    private static final String removeSaveAnnotationBtnJs = 
        "var annotBtn;" + 
        "while ((annotBtn = document.getElementById(\"s8765\"))) {" +
        "document.body.removeChild(annotBtn);" + 
        "}";
    
    // Passes a JSON array of media to refreshCurrentAnnotation(); null or empty gives ''.
    public void refreshMediaOfCurrentAnnotation(final String anArrayOfMediaJSON)
    {
        // The JSON is placed inside single quotes in the script, so it is escaped as a string
        // literal: the function gets the JSON text as it was.
        String functionCall = String.format("refreshCurrentAnnotation('%s');",
                ((anArrayOfMediaJSON == null) || (anArrayOfMediaJSON.length() <= 0)) ? "" : jsStringLiteral(anArrayOfMediaJSON));
        
        jsExecute(functionCall);
    }

    // Passes a JSON array of attachments to setAnnotationAttachements(); null gives ''.
    public void assignMediaToCurrentAnnotation(final String anArrayOfMediaJSON)
    {
        String functionCall = String.format("setAnnotationAttachements('%s');",
                (anArrayOfMediaJSON == null) ? "" : jsStringLiteral(anArrayOfMediaJSON));
        
        jsExecute(functionCall);
    }

    // The text as it goes between single quotes in a script.
    private static String jsStringLiteral(String aText)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b\c becomes a\'b\\c.
        return aText.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    
    public void insertShowSavedAnnotationsButton()
    {
        String script = String.format(addSaveAnnotationBtnJs, "pritenia-shownotes-button://");
        iJSDispatcher.jsExecuteA(iWebView, script, null, false);
    }
    
    public void removeShowSavedAnnotationsButton()
    {      
        iJSDispatcher.jsExecuteA(iWebView, removeSaveAnnotationBtnJs, null, false);
    }
    
    public void onPageLoadedWithHistory(MHMetadata.History aHistory)
    {
        // The version script runs only for pages that have a History.
        if (aHistory != null)
        {
            String script = "MH.Version.setNativeCodeVesrsion('2.0');"; 
            iJSDispatcher.jsExecuteA(iWebView, script, null, false);
        }
    }

    public void setLogPageOnCompletion(boolean logPage)
    {
        iLogPage = logPage;
    }
    
    public void test()
    {
        iJSDispatcher.jsExecuteS(iWebView, "window.d0xP.rtnValA(%d, \"bla\")", null, false);
    }

    public void jsExecute(final String aScript)
    {
        // Asynchronous, with no callback, so any result of the script is dropped.
        iJSDispatcher.jsExecuteA(iWebView, aScript, null, false);
    }

    public void completeHistoryFromCurrentPage(final MHUrlBuilder aMHUrlBuilder, final MHMetadata.History aHistory)
    {
        String url = iWebView.getUrl();
        // Synchronous and without metadata, so @DONE fills the History but stores nothing.
        if ((aHistory != null) && aHistory.url().equals(url))
            unfoldedSectionsNScrollYA(aMHUrlBuilder, aHistory, true, null);
    }

    int currentlyScrolledToPosition()
    {
        int rv = 0;
        String scrollY = iJSDispatcher.jsExecuteToString(iWebView, "scrollY");
        // Throws NumberFormatException if the script does not return a number string; a fractional
        // offset is cut to whole pixels. Results of 0 or less become 1.
        rv = (int) Double.parseDouble(scrollY);
        // A result of 1 counts as the top: restoreHistoryForCurrentPage scrolls only for values
        // above 1.
        if (rv <= 0)
            rv = 1;
        return rv;
    }

}
