/*
 * Shows the first tool of the current book in a full-screen WebView. The static Launcher scans the
 * book's tools directory, reads each tool subdirectory's info.plist into a map, and starts this
 * activity only when at least one tool was found. onCreate then reads the name, URL and
 * description from that shared launcher, so Launcher.show must run first. ToolWebViewObserver
 * keeps file URLs inside the view and hands any other URL to an external activity. When a load
 * fails, it shows a resource page instead. Both onStart and each finished page call
 * reloadToolOptions, which does nothing until both option maps are set.
 */
package net.pritenia.adaptation.uial.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;

public class MHToolViewController extends Activity 
{
    private WebView        theWebView;
    private String         toolTitle;
    private String         toolURLToLoad;
    private String         toolDescription;
    /**
     * reloadToolOptions returns at once while either of these two maps is null.
     */
    private Map<String, String> toolOptions = null;
    private Map<String, String> existingToolOptions = null;
    /**
     * Shared between the launcher and every activity instance: show() creates and fills it, and
     * onCreate reads the tool from it.
     */
    private static Launcher  iLauncher = null;
    private ToolWebViewObserver iToolWebViewObserver = new ToolWebViewObserver();

    /**
     * Confirms every JavaScript alert at once and returns true, so no alert dialog appears and the
     * page's script goes on.
     */
    private final class MyWebChromeClient extends WebChromeClient
    {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
        {
            result.confirm();
            return true;
        }
    }
    
    /**
     * Page-load callbacks for the tool's WebView, set in onCreate.
     */
    private final class ToolWebViewObserver extends WebViewClient
    {
    	private void createLoadingOverlayIfNecessary()
    	{
    	}
    	
        private void fadeInLoadingOverlay()
		{
			createLoadingOverlayIfNecessary();
		} 
        
        private void fadeOutLoadingOverlay()
        {
        	createLoadingOverlayIfNecessary();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
        	fadeInLoadingOverlay();
        }
        
        // non-file URLs are handed over to an external activity
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            // Returning true stops the WebView from loading the URL itself; file URLs return false
            // so the WebView loads them in place.
            boolean rtnValue = true;
            if (!MHUtils.MHUrl.isFileUrl(url))
            {
            	MHLauncher.startActivityForUrl(MHToolViewController.this, url);
            }
            else
            {
            	rtnValue = false;
            }
            return rtnValue;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) 
        {
            // Loaded into the same WebView, so onPageStarted and onPageFinished also fire for this
            // error page.
            String theURLString = MHSystem.MHResources.urlPath("html/tool_not_found");
            theWebView.loadUrl(theURLString);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	reloadToolOptions();
        }
    }
    
    static final float  kNewRevisionDownloadOverlayMaxAlpha = 0.8f;     
    
    static public class Launcher 
    {
        /**
         * Keys read from a tool's parsed info.plist map.
         */
        static final String kDRCToolDirectoryName = "directoryName";
        static final String kDRCToolName = "name";
        static final String kDRCToolDescription = "description";
        private Vector<Map<String,Object>>  iTools = new Vector<Map<String,Object>>();
        private MHUrlBuilder iMHUrlBuilder;
        
        /**
         * Private, so the only instance is the one show() creates.
         */
        private Launcher(MHUrlBuilder aMHUrlBuilder) 
        {
            iMHUrlBuilder = aMHUrlBuilder;
        }
        
        private void loadToolsForCurrentBook() throws Exception
        {
            String toolsPath = MHUrlBuilder.getBookToolsPath(iMHUrlBuilder.isCurrentBookID);
            // If the path is not a readable directory, listFiles gives null; clear() still runs,
            // the loop then throws, show() prints the exception, and the tool list is left empty.
            File[] content = new File(toolsPath).listFiles();
            iTools.clear();
            for (File toolDir : content)
            {
                if (toolDir.isDirectory())
                {
                    // read the tool's info.plist
                    String toolInfoPlistPath =  String.format("%s/info.plist", toolDir.getAbsolutePath());
                    // Directories whose info.plist parses to null are skipped rather than added.
                    Map<String, Object> info = MHXml.plist2MapFromFile(toolInfoPlistPath);
                    if (info != null) iTools.add(info);
                }
            }
        }
        
        private boolean anyToolsAvailable()
        {
            return (iTools.size() > 0);
        }

        public static void show( final MHViewActivity aParentView, final MHUrlBuilder aMHUrlBuilder)
        {
            // Only the builder from the first call is kept; later calls reuse it and reread the
            // tools of whatever book it reports as current.
            if (iLauncher == null)
            {
               iLauncher = new Launcher(aMHUrlBuilder); 
            }
            try {
                iLauncher.loadToolsForCurrentBook();
            } catch (Exception e) { e.printStackTrace(); }
            
            // The activity is started only when the rescan found at least one tool.
            if (iLauncher.anyToolsAvailable())
            {
                MHLauncher.startSubActivityForResult(aParentView, MHToolViewController.class, 16, null);
            }
        }

        String getUrl()
        {
            String url = null;
            if (anyToolsAvailable())
            {
                // We provide the first tool only;
                String dirNameAndIndexPathString = 
                    String.format("%s/index.html", iTools.get(0).get(Launcher.kDRCToolDirectoryName));
                if (dirNameAndIndexPathString != null)
                   url = "file://" + MHUrlBuilder.getBookToolsPath(iMHUrlBuilder.isCurrentBookID).concat(dirNameAndIndexPathString);
            }
            return url;
        }

        String getName()
        {
            if (!anyToolsAvailable()) return null;
            return (String) iTools.get(0).get(Launcher.kDRCToolName);
        }

        String getDescription()
        {
            if (!anyToolsAvailable()) return null;
            return (String) iTools.get(0).get(Launcher.kDRCToolDescription);
        }
    }
    
    private void checkIfManuallyChangedToolOptions()
    {
    }
    
    public void reloadToolOptions()
    {
    	if (toolOptions==null)	return;
    	if (existingToolOptions==null)	return;
    	
    	iToolWebViewObserver.fadeInLoadingOverlay();
    	
    	if (toolOptions.get("cancer_type") != null)
    	{
    		String nCancerType = toolOptions.get("cancer_type");
    		String eCancerType = existingToolOptions.get("cancer_type");
    		// The scripts are built only when the requested cancer_type differs from the one last
    		// applied; for x they select x.xml.
    		if (!nCancerType.equals(eCancerType))
    		{
    			// scripts are only built, not executed
    			String cancerType = toolOptions.get("cancer_type");
    			String oCall1 = String.format("$('#cancer_type_value').val('%s.xml');",cancerType);
    			String oCall2 = String.format("parse_cancer_type_xml('%s.xml')",cancerType);
    		}
    	}
    }
    
    private void reloadToolParameterOptions()
    {
    	if (toolOptions==null)	return;
    	
    	if (toolOptions.get("cancer_type") != null)
    	{
    		// selection scripts for the known tool parameters only
    		for (String param : toolOptions.keySet())
    		{
    			// Only these eight parameter keys get a selection script; any other key in the map
    			// is skipped.
    			if (!param.equals("t") && !param.equals("n") && !param.equals("m") && !param.equals("g") && !param.equals("s")
    					&& !param.equals("grade") && !param.equals("the_location") && !param.equals("mitotic"))
    			{
    				continue;
    			}
    			String newVal = toolOptions.get(param);
    			String.format("$('#%s_value option[value=%s]').attr('selected', 'selected');", param, newVal);
    		}
    		String.format("calculate_cancer();");
    	}
    	iToolWebViewObserver.fadeOutLoadingOverlay();
    	// Stores the same map object, so a later reloadToolOptions finds equal cancer_type values
    	// and builds nothing.
    	existingToolOptions = toolOptions;
    }
    
    @Override public void onStart()
    {
    	super.onStart();
    	// Runs on every start, not only the first, so returning to the activity re-checks the
    	// options.
    	reloadToolOptions();
    }
    
    @Override public void onPause()
    {
    	super.onPause();
    	checkIfManuallyChangedToolOptions();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_view);

        // Creating the activity without a prior Launcher.show, or when the last scan found no
        // tools, finishes it with result 0 before any view is set up.
        if ((iLauncher==null) || !iLauncher.anyToolsAvailable())
        {
            // no tools to show - leave immediately
            MHLauncher.finishWithResult(this, 0);
        }
        else
        {   
            toolTitle = iLauncher.getName();
            toolURLToLoad = iLauncher.getUrl();
            toolDescription = iLauncher.getDescription();
            
            // Set only on this branch; the observer's error handler relies on it being non-null.
            theWebView = (WebView)findViewById(R.id.webView);
            
            setTitle(toolTitle);
    
            WebSettings webSettings = theWebView.getSettings();
            webSettings.setSavePassword(false);      // we don't need password saving
            webSettings.setSaveFormData(false);
            webSettings.setSupportZoom(true);
            // JAVASCRIPT
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            
            theWebView.setWebViewClient(iToolWebViewObserver);
            theWebView.setWebChromeClient(new MyWebChromeClient());
            
            // Passing true also clears disk-cached files, so the tool's files are read fresh on
            // each creation.
            theWebView.clearCache(true);
            
            theWebView.loadUrl(toolURLToLoad);
        }
    }
        
    @Override public void onDestroy()
    {
        super.onDestroy();
    }

}
