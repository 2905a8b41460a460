/*
 * Drives a web view that shows book pages. For each navigation it handles the app's own URL
 * schemes, opens other non-file URLs through the launcher, or unpacks the page from the book
 * archive. It then lets the web view load that page, or decrypts it and loads the bytes itself.
 * Page and history callbacks keep iWebViewMetadata's current history in step with navigation, and
 * the JS bridge reads and restores page state around each load. The public iUrlBuilder and
 * iWebViewMetadata fields are not set by the constructor and must be assigned before navigation
 * starts, because most methods dereference them.
 */
package net.pritenia.drcompanion.ui;

import java.util.HashMap;

import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHViewController;
import net.pritenia.adaptation.uial.MHWebView;
import net.pritenia.adaptation.uial.MHWebViewHtmlActivity;
import net.pritenia.adaptation.uial.MHWebViewObserver;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.drcompanion.books.BookJSBridge;
import net.pritenia.drcompanion.books.BooksArchive;
import net.pritenia.drcompanion.drm.SecurityProvider;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

public class WebViewObserver extends MHWebViewObserver implements
  MHWebViewObserver.MHPageCallbackIntf, MHWebViewObserver.MHHistoryCallbackIntf {

  public MHUrlBuilder iUrlBuilder = null;
  public WebViewMetadata iWebViewMetadata = null;
  BookJSBridge iBookJSBridge = null;
  
  /**
   * Writes the archive entry for a URL to disk so it can be loaded or decrypted from its unpack
   * directory.
   */
  private final BooksArchive iBooksZip = new BooksArchive();  
  private MHViewController iParentActivity = null;
  private SecurityProvider iSecurityProvider = null;
  private MHMetadata.HtmlStyle iHtmlStyle = new MHMetadata.HtmlStyle();

  public
  WebViewObserver(WebViewActivity aParentActivity, MHWebView aWebView) throws Exception {
    super(aWebView);
    // The same object is registered for both page and history callbacks, so the overrides below
    // receive all web view events.
    setCallbacks(this, this);
    
    this.iParentActivity = aParentActivity;
    iBookJSBridge = new BookJSBridge(aWebView);

    iSecurityProvider = new SecurityProvider();
    // Reads the stored font size and page style, which fontSize and pageStyle then return.
    iHtmlStyle.load();
}

  /**
   * Returns true only when decrypted bytes were loaded into the web view. A null result or an
   * exception returns false after a message is sent to the parent activity.
   */
  private
  boolean decryptNshow(String url) {
    
    boolean success = false;
    
    try {
      String unpackDir = MHUrlBuilder.getUnpackDirFor(iUrlBuilder.isCurrentBookID);
      String entry = iUrlBuilder.getZipEntryFromUrl(url);
      // The encrypted file sits at the book's unpack directory joined with the zip entry named by
      // the URL.
      String path = unpackDir + entry;
      byte[] bytes = null;
      
      bytes = iSecurityProvider.decryptFrom(path, iUrlBuilder.isCurrentBookID);
      
      // Content may be gzipped inside the encryption, so it is checked after decrypting and before
      // display.
      boolean gZipped = MHZipArchive.isGZipped(bytes);
      if (gZipped) 
        bytes = MHZipArchive.unGZip(bytes);
      
      if (bytes != null) {
        String anchor = iUrlBuilder.getSavedAnchor();
        // Only the first literal occurrence of the saved anchor is cut out, because Pattern.quote
        // stops its characters from acting as regex syntax; with anchor "#a" and url "f.html#a"
        // the base URL becomes "f.html".
        String baseUrl = (anchor != null) ? url.replaceFirst(java.util.regex.Pattern.quote(anchor), "") : url;
        // The anchor-free URL is used as both base and history URL, so relative links in the page
        // resolve against it.
        getWebView().loadDataWithBaseURL(this, baseUrl, bytes, "text/html", "utf-8", baseUrl);
        // store the unzipped content back so it need not be unzipped again
        if (gZipped) 
          iSecurityProvider.encryptFromTo(bytes, path, iUrlBuilder.isCurrentBookID);
        success = true;
      }
      else {
        iParentActivity.send(MHSystem.MSG_SHOW_DECRYPTION_ERROR);
      }
    }
    catch (Exception e) { 
      // A failure with a key present is reported like missing content (MSG_SHOW_DECRYPTION_ERROR).
      // A failure without a key sends MSG_SHOW_DECRYPTIONKEY_NOTFOUND instead.
      if (iSecurityProvider.hasCurrentKey()) {
        // The exception text is shown in a bubble before the error message is sent.
        MHWidget.MHBubble.showText(e.getLocalizedMessage());
        iParentActivity.send(MHSystem.MSG_SHOW_DECRYPTION_ERROR);
      }
      else {
        iParentActivity.send(MHSystem.MSG_SHOW_DECRYPTIONKEY_NOTFOUND);    
      }
    }
    
    return success;
  }
  
  /**
   * Handles pritenia-notes URLs. parsePhpParamsTo fills params and returns the request type, and
   * types other than "onattach" and "onassign" are ignored.
   */
  private
  void handleAnnotationAttachementRequest(String aUrl) {

    MHUtils.MHUrl url = MHUtils.MHUrl.parse(aUrl);
    HashMap<String, String> params = new HashMap<String, String>();
    String requestType = url.parsePhpParamsTo(params);

    if (requestType == null)
      return;

    String url2attach = getWebView().getUrl();

    // The current page URL is added as "page" and sent with the parsed parameters in
    // MSG_SHOW_ANNOTATIONS_ATTACHEMENTS.
    if (requestType.equals("onattach")) {
      params.put("page", url2attach);
      MHSystem.MHMessage msg = iParentActivity.obtainMHMessage(MHViewController.MSG_SHOW_ANNOTATIONS_ATTACHEMENTS);
      msg.setObj(params);
      iParentActivity.send(msg);
    }
    else if (requestType.equals("onassign")) {
      // For "onassign", the media folder is the current page's media store directory plus the "id"
      // parameter, and the media found there is attached to the current annotation.
      String id = params.get("id");
      String mediaDir = MHUrlBuilder.getMediaStoreDirPathFromUrl(url2attach);
      mediaDir = MHUtils.MHString.stringByAppendingPathComponent(mediaDir, id);
      String mediaUrl = MHHtml.getAnnotationMediaFromDir(mediaDir);
      iBookJSBridge.assignMediaToCurrentAnnotation(mediaUrl);
    }
  }

  // ------------------------------ public methods -----------------------------------------
  
  public
  void bookmarkCurrentPage() {
    // The resources object is created for this call and destroyed at its end, after the message
    // text has been read.
    MHSystem.MHResources res = MHSystem.MHResources.create();
    String msg = null;
    MHMetadata.History currentHistory = iWebViewMetadata.currentHistory();
    
    if (currentHistory == null) {
      msg = res.getString(MHSystem.MHResources.COULDNT_ADD_BKM);
    }
    else {
      if (currentHistory.iTitle == null) {
        // A history without a title gets its title and description from the page before it is
        // bookmarked.
        iBookJSBridge.getTitleNDescription(currentHistory);
      }
      boolean success = iWebViewMetadata.bookmarkCurrentPage();
      // A false result from bookmarkCurrentPage is reported as the bookmark already existing.
      msg = (success) ? res.getString(MHSystem.MHResources.BKM_ADDED) : res.getString(MHSystem.MHResources.BKM_ALREADY_EXISTS);
    } 
    MHWidget.MHBubble.showText(msg);
    res.destroy();
  }
  
  public
  void completeHistoryFromCurrentPage() {
    // Unlike loadUrl and shouldOverrideLoading, this passes the metadata object as the third
    // argument instead of null.
    iBookJSBridge.completeHistoryFromCurrentPageA(iUrlBuilder, iWebViewMetadata.currentHistory(), iWebViewMetadata);
  }
  
  public
  String fontSize() {
    return iHtmlStyle.iFontSize;
  }
  
  public
  void jumpToSavedAnchor() {
    String jumpTo = iUrlBuilder.jsJumpToSavedAnchor();
    if (jumpTo != null) iBookJSBridge.jsExecute(jumpTo);
  }
  
  public
  boolean loadUrl(String aUrl) {
    // Unsaved edits in an HTML editing activity are stored before the page is left.
    if (iParentActivity instanceof MHWebViewHtmlActivity)
      ((MHWebViewHtmlActivity)iParentActivity).saveEditedChangesInTheCurrentHtml();
    
    MHMetadata.History currentHistory = iWebViewMetadata.currentHistory();
    // The state of the page being left is read into its history before the new URL replaces it.
    iBookJSBridge.completeHistoryFromCurrentPageA(iUrlBuilder, currentHistory, null);

    boolean success;
    // Pages of an encrypted book that are not from resources go through decryptNshow, whose result
    // is returned. A plain load always reports true.
    if (LocalBooks.iLocalBooks.htmlEncrypted() && ! MHUrlBuilder.isPageFromResources(aUrl)) {
      success = decryptNshow(aUrl);
    }
    else {
      getWebView().loadUrl(aUrl);
      success = true;
    }
      
    return success;
  }
    
  public
  String pageStyle() {
    return iHtmlStyle.iPageStyle;
  }
  
  public
  boolean refresh() {
    // Without a current history nothing is reloaded and false is returned; otherwise the cache is
    // cleared and the history's URL is unpacked and loaded again.
    MHMetadata.History history = iWebViewMetadata.currentHistory();
    if (history != null) {
      clearCache();
      return unpackNload(history.url());
    }
    return false;
  }

  public
  void refreshCurrentAnnotationWithMedia(String aArg) {
    iBookJSBridge.refreshMediaOfCurrentAnnotation(aArg);
  }

  public
  void reload () {
    getWebView().reload();    
  }
  
  public
  void reloadFrom(String aUrl) {
    clearCache();
    // The result of unpackNload is not passed on.
    unpackNload(aUrl);
  }
  
  public
  void reset() {
    iWebViewMetadata.clear();
    iSecurityProvider.reset();
  }
  
  public
  void saveHtml(String aHtml, MHUtils.MHUrl aUrl) {
    // Encrypted books get the HTML stored encrypted. A failure is logged and shown to the user.
    if (LocalBooks.iLocalBooks.htmlEncrypted()) {
      try {
        // Encrypted books get the HTML stored encrypted, as UTF-8 bytes, at the URL's path under
        // the current book's ID.
        byte[] bytes = aHtml.getBytes("utf-8");
        iSecurityProvider.encryptFromTo(bytes, aUrl.getPath(), iUrlBuilder.isCurrentBookID);
      } catch (Exception e) {
        e.printStackTrace();
        MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
        MHSystem.UIThreadMessageHandler.showText("Save Error :" + e.getLocalizedMessage());
      }
    }
    else if (!MHUtils.MHString.writeStringToFile(aHtml, aUrl.getPath())) {
      MHSystem.UIThreadMessageHandler.showText("Save Error :" + aUrl.getPath());
    }
  }
  
  public
  void setFontSize(String aFontSize) {
    // The size is kept for fontSize and also applied to the current book through LocalBooks.
    iHtmlStyle.iFontSize = aFontSize;
    LocalBooks.iLocalBooks.applyFontSize(aFontSize, iUrlBuilder.isCurrentBookID);
  }

  public
  void setLogPageOnCompletion(boolean aFlag) {
    iBookJSBridge.setLogPageOnCompletion(aFlag);
  }

  public
  void setPageStyle(String aPageStyle) {
    iHtmlStyle.iPageStyle = aPageStyle;
    LocalBooks.iLocalBooks.applyPageStyle(aPageStyle, iUrlBuilder.isCurrentBookID);
  }

  public
  void testJsBridge() {
    iBookJSBridge.test();
  }
  
  public
  boolean unpackNload(String url) {
    // If unpacking fails, nothing is loaded and false is returned.
    if (! iBooksZip.unpackToDisk(iUrlBuilder, url, iParentActivity))
      return false;

    return loadUrl(url);
  }
  
  
  // --------------------------------- overrides ------------------------------------------
  
  /* ---------- MHPageCallbackIntf ---------- */
  
  @Override
  public
  void errorReceived(int errorCode, String description, String failingUrl) {

  }

  @Override
  public
  void loadFinished(String url) {
    MHMetadata.History currentHistory = iWebViewMetadata.currentHistory();
    // The bridge gets the current history once the page has loaded, and the saved-annotations
    // button is added only when this page has stored annotations.
    iBookJSBridge.onPageLoadedWithHistory(currentHistory);
    
    if (iWebViewMetadata.savedAnnotationsForCurrentPageExist()) {
      iBookJSBridge.insertShowSavedAnnotationsButton();
    }
  }

  @Override
  public
  void loadStarted(String url) {

  }

  @Override
  public
  void progressChanged(int progress) {
    // Progress is scaled by 1000 before it is passed on, so 50 becomes 50000.
    iParentActivity.setProgress(progress * 1000);
  }

  @Override
  public
  void restoreCurrentHistory(String aNewUrl) {
    MHUtils.MHLog.i(getClass().getSimpleName(), "restoreCurrentHistory:\r\n new: " + aNewUrl);
    // Restores the page state from the current history, jumps to the saved anchor, then asks the
    // activity to update its controls.
    iBookJSBridge.restoreHistoryForCurrentPage(iWebViewMetadata.currentHistory());
    jumpToSavedAnchor();
    iParentActivity.send(MHViewController.MSG_UPDATE_CONTROLS);
  }
  
  @Override
  public
  void resourceLoading(String url) {
  }

  @Override
  public
  boolean shouldOverrideLoading(String aNewUrl) {
    // A true return stops the web view from loading aNewUrl itself; false lets it proceed.
    String currentUrl = getWebView().getUrl();
    MHUtils.MHLog.i(getClass().getSimpleName(), "shouldOverrideUrlLoading:\r\n old: " + currentUrl + "\r\n new: " + aNewUrl);
    
    if (iParentActivity instanceof MHWebViewHtmlActivity)
      ((MHWebViewHtmlActivity)iParentActivity).saveEditedChangesInTheCurrentHtml();

    // As in loadUrl, edits are saved and the current page's history is completed before any branch
    // runs.
    iBookJSBridge.completeHistoryFromCurrentPageA(iUrlBuilder, iWebViewMetadata.currentHistory(), null);

    boolean stop = false;
    boolean proceed = false; 
    String url = aNewUrl;
      
    // URLs with the app's own button schemes are turned into messages or actions and never loaded.
    if (url.startsWith("pritenia-helpviewcontroller-registerforfeedback-button://")) {
      iParentActivity.send(MHDialogs.REGISTER_USER_ID);
      stop = true;
    } 
    else if (url.startsWith("pritenia-helpviewcontroller-feedback-button://")) {
      // show email client
      MHLauncher.EmailInfo emailInfo = new MHLauncher.EmailInfo();
      emailInfo.iBookId = iUrlBuilder.isCurrentBookID;
      emailInfo.iMsg = "";
      emailInfo.iSubject = "";
      MHLauncher.startActivityForEmail(iParentActivity, emailInfo);
      stop = true;
    } 
    else if (url.startsWith("pritenia-introviewcontroller-startviewer-button://")) {
      iParentActivity.send(MHViewController.MSG_GO_HOME);
      stop = true;
    } 
    else if (url.startsWith("pritenia-shownotes-button://")) {
      iParentActivity.send(MHViewController.MSG_SHOW_SAVED_ANNOTATIONS);
      stop = true;
    }
    else if (url.startsWith("pritenia-notes://")) {
      handleAnnotationAttachementRequest(url);
      stop = true;
    }
    else if (! MHUtils.MHUrl.isFileUrl(url)) {
      MHLauncher.startActivityForUrl(iParentActivity, url);
      stop = true;
    }
    else {
      boolean resourcePage = MHUrlBuilder.isPageFromResources(url);
      if (resourcePage) {
        proceed = true;
      }
      else {
        // A page that cannot be unpacked is not loaded.
        boolean unpacked = iBooksZip.unpackToDisk(iUrlBuilder, url, iParentActivity);
        if (unpacked) {
          boolean encrypted = LocalBooks.iLocalBooks.htmlEncrypted();
          if (encrypted) {
            // decryptNshow loads the data itself, so the web view's own load is stopped whether or
            // not decryption succeeded.
            decryptNshow(url);
            stop = true;
          }
          else {
            proceed = true;
          }
        }
        else {
          stop = true;
        }
      }
    }
    
    // Equals stop || !proceed: a resource page gives stop false and proceed true, hence false, and
    // every other branch gives true.
    return (stop) ? true: (proceed) ? false : true;
  }  
  
  /* ---------- MHHistoryCallbackIntf ---------- */
  
  @Override
  public void updateHistory(String aUrl) {
    String url = MHUtils.MHUrl.unescape(aUrl);
    MHUtils.MHLog.i(getClass().getSimpleName(), "updateHistory:\r\n new: " + url);
    
    // The gone-to ID is read before storeCurrentHistoryToHistories runs, which returns the ID
    // passed to updateHistory below.
    int updateId = iWebViewMetadata.goneToHistoryPage();
    int invalidId = iWebViewMetadata.storeCurrentHistoryToHistories();
    // When the navigation did not go to a history page, the history is looked up by the unescaped
    // URL instead.
    if (! iWebViewMetadata.hasGoneToHistoryPage()) {
      updateId = iWebViewMetadata.findHistoryFor(url);
    }
    MHMetadata.History history = iWebViewMetadata.historyAt(updateId);
    
    if (history == null) {
      // If no stored history matches, the bridge creates one for the page.
      history = iBookJSBridge.createHistoryForPage(url);
    }

    // With no history at all, updateHistory is skipped and updateId becomes the new current ID.
    int newCurrentId = (history != null) ? iWebViewMetadata.updateHistory(invalidId, updateId) : updateId;

    // This compares references and must run before setCurrentHistory, or the history would be
    // compared with itself. The result decides whether the page is logged when it finishes
    // loading.
    boolean currentHistoryChanged = iWebViewMetadata.currentHistory() != history;
    iBookJSBridge.setLogPageOnCompletion(currentHistoryChanged);
    
    iWebViewMetadata.setCurrentHistory(newCurrentId, history);
  }
}
