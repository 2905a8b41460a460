package net.pritenia.drcompanion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadow.api.Shadow;

import android.webkit.WebView;

import net.pritenia.adaptation.sal.MHJSDispatcher;

/**
 * Plays the part of a plain book page, which Robolectric does not run: on its own thread, as a
 * page's JavaScript does, it answers each script that the app runs in the page through the
 * bridge that the app registered (window.d0xP). A plain page has no functions of the app's
 * scripts, no folded sections, and scrolls to the top.
 */
public class PagePlayer extends Thread {
	private static final Pattern TYPEOF = Pattern.compile(
			"if\\s*\\(typeof[ (]*window\\.(\\w+)[ )]*!=\\s*\"undefined\"\\s*\\)\\s*\\{([^{}]*)\\}(?:\\s*else\\s*\\{([^{}]*)\\})?");
	private static final Pattern TO_STRING = Pattern.compile("window\\.d0xP\\.rtnVal\\((\\d+), String\\((.*)\\)\\);", Pattern.DOTALL);
	private static final Pattern RETURN = Pattern.compile("window\\.d0xP\\.(rtnValA?)\\((\\d+),\\s*(.*?)\\);");

	private final WebView iPage;
	private final PageWebView iShadow;
	private volatile boolean iRunning = true;
	private volatile int iDone = 0;
	/** The text the user has selected in the page, if any. */
	public volatile String iSelection = null;
	/** Functions of the app's page scripts that the page has, with what each returns. */
	public final java.util.Map<String, String> iFunctions = new java.util.concurrent.ConcurrentHashMap<String, String>();

	public PagePlayer(WebView aPage) {
		super("page");
		iPage = aPage;
		iShadow = Shadow.extract(aPage);
		setDaemon(true);
	}

	/** Whether the page has answered every script that the app ran in it. */
	public boolean answered() {
		return iDone == iShadow.iScripts.size();
	}

	public void finish() {
		iRunning = false;
	}

	@Override
	public void run() {
		while (iRunning) {
			while (iDone < iShadow.iScripts.size()) {
				play(iShadow.iScripts.get(iDone), iShadow.iPages.get(iDone));
				iDone++;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void play(String aScript, String aUrl) {
		String html = "";
		String url = aUrl;
		try {
			if (url != null && url.startsWith("file://"))
				html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), "UTF-8");
		} catch (Exception e) {
			// a page that is not a file has no title or description
		}
		String s = aScript.replaceAll("for \\(var i=0;[^{]*\\{[^{}]*\\}", "");
		// a branch on a function of the page: taken as the page has it or not
		Matcher t = TYPEOF.matcher(s);
		StringBuffer chosen = new StringBuffer();
		while (t.find())
			t.appendReplacement(chosen, Matcher.quoteReplacement(iFunctions.containsKey(t.group(1)) ? t.group(2)
					: t.group(3) != null ? t.group(3) : ""));
		t.appendTail(chosen);
		s = chosen.toString();
		boolean hasDescription = html.contains("id=\"pritenia-bookmark-description\"");
		s = s.replaceAll("if \\(bkm != null\\) \\{([^{}]*)\\} else \\{([^{}]*)\\}", hasDescription ? "$1" : "$2");
		MHJSDispatcher bridge = (MHJSDispatcher) iShadow.getJavascriptInterface("d0xP");
		Matcher string = TO_STRING.matcher(s);
		if (string.matches()) {
			// a value asked for as text: what the page's function returns, else "null"
			Matcher f = Pattern.compile("(\\w+)\\(\\)").matcher(string.group(2));
			String value = null;
			while (value == null && f.find())
				value = iFunctions.get(f.group(1));
			if (value != null || string.group(2).contains("return null;"))
				bridge.rtnVal(Integer.parseInt(string.group(1)), String.valueOf(value));
			return;
		}
		Matcher m = RETURN.matcher(s);
		while (m.find()) {
			String value = value(m.group(3), html);
			if (value == null)
				continue;
			int id = Integer.parseInt(m.group(2));
			if (m.group(1).equals("rtnVal"))
				bridge.rtnVal(id, value);
			else
				bridge.rtnValA(id, value);
		}
	}

	private String value(String aExpr, String aHtml) {
		switch (aExpr.trim()) {
		case "scrollY":
			return "0";
		case "document.title":
			return find(aHtml, "<title>(.*?)</title>");
		case "bkm.content":
			return find(aHtml, "content=\"([^\"]*)\" id=\"pritenia-bookmark-description\"");
		case "''":
			return "";
		case "'@DONE'":
			return "@DONE";
		case "getHtmlSelection()":
			return iSelection;
		default:
			Matcher call = Pattern.compile("(?:window\\.)?(\\w+)\\(\\)").matcher(aExpr.trim());
			if (call.matches())
				// the page's notes, once fetched, are cleared
				return call.group(1).equals("fetchNClearAnnotations") ? iFunctions.replace(call.group(1), "") : iFunctions.get(call.group(1));
			// an expression of the app's page scripts: a plain page has none and answers nothing
			return null;
		}
	}

	private static String find(String aHtml, String aRegex) {
		Matcher m = Pattern.compile(aRegex, Pattern.DOTALL).matcher(aHtml);
		return m.find() ? m.group(1) : "";
	}
}
