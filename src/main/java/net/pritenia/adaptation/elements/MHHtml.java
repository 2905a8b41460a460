package net.pritenia.adaptation.elements;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * One page's HTML and its personal marks. A highlight is an element of class "mhHighlight"; a
 * note is an element whose id is the note's id (0x and eight characters) and whose attribute
 * data-note holds the note's text. A note's pictures lie in the page's media folder, in a
 * folder named by the note's id.
 */
public class MHHtml {
	public static final String HIGHLIGHT_CLASS = "mhHighlight";
	private static final Pattern NOTE = Pattern.compile("<[^>]*\\sid=\"(0x[0-9A-Za-z]{8})\"[^>]*>");
	private static final Pattern NOTE_TEXT = Pattern.compile("\\sdata-note=\"([^\"]*)\"");
	private static final Pattern UNANCHORED_HIGHLIGHT = Pattern.compile("<(\\w+)((?![^>]*\\sid=)[^>]*class=\"" + HIGHLIGHT_CLASS + "\"[^>]*)>");

	private String iHtml = null;

	public void setCurrentHtml(String aHtml) {
		iHtml = aHtml;
	}

	public String currentHtml() {
		return iHtml;
	}

	/**
	 * Writes each note's text into the note with that id and returns the new HTML.
	 */
	public String insertAnnotationsFrom(Map<String, String> aNotes) {
		if (iHtml == null)
			return null;
		StringBuffer sb = new StringBuffer();
		Matcher m = NOTE.matcher(iHtml);
		while (m.find()) {
			String text = aNotes.get(m.group(1));
			String tag = m.group();
			if (text != null) {
				String attr = " data-note=\"" + escape(text.trim()) + "\"";
				Matcher t = NOTE_TEXT.matcher(tag);
				int close = tag.length() - (tag.endsWith("/>") ? 2 : 1);
				tag = t.find() ? tag.substring(0, t.start()) + attr + tag.substring(t.end())
						: tag.substring(0, close) + attr + tag.substring(close);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(tag));
		}
		m.appendTail(sb);
		iHtml = sb.toString();
		return iHtml;
	}

	/**
	 * Gives every highlight without an id one, so that the page can be opened at it.
	 */
	public void anchorHighlightsNAnnotations() {
		if (iHtml == null)
			return;
		StringBuffer sb = new StringBuffer();
		Matcher m = UNANCHORED_HIGHLIGHT.matcher(iHtml);
		for (int n = 0; m.find(); n++)
			m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + " id=\"mhH" + n + "\"" + m.group(2) + ">"));
		m.appendTail(sb);
		iHtml = sb.toString();
	}

	/**
	 * Removes the picture folders of the page's notes that the page no longer holds.
	 */
	public void removeAttachements4deletedNotes(String aUrl) {
		if (iHtml == null)
			return;
		File[] dirs = new File(MHUrlBuilder.getMediaStoreDirPathFromUrl(aUrl)).listFiles();
		if (dirs == null)
			return;
		for (File d : dirs)
			if (iHtml.indexOf("id=\"" + d.getName() + "\"") < 0)
				MHSystem.deleteDirectory(d);
	}

	/** The texts of the page's notes. */
	public Vector<String> getAllRelatedNotesTo(String aPagePath) {
		Vector<String> notes = new Vector<String>();
		if (iHtml == null)
			return notes;
		Matcher m = NOTE.matcher(iHtml);
		while (m.find()) {
			Matcher t = NOTE_TEXT.matcher(m.group());
			if (t.find() && t.group(1).length() > 0)
				notes.add(unescape(t.group(1)));
		}
		return notes;
	}

	public String getTitle() {
		Matcher m = iHtml == null ? null : Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(iHtml);
		return m != null && m.find() ? unescape(m.group(1).trim()) : null;
	}

	/** The page's meta description, or "". */
	public String getDescription() {
		Matcher m = iHtml == null ? null : Pattern.compile("<meta\\s+name=\"description\"\\s+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(iHtml);
		return m != null && m.find() ? unescape(m.group(1)) : "";
	}

	/**
	 * The pictures in the folder as a JSON array of file URLs, in their order; null when there
	 * are none. It holds no single quote, so that a script can carry it in one.
	 */
	public static String getAnnotationMediaFromDir(String aDir) {
		String[] names = aDir == null ? null : new File(aDir).list();
		if (names == null || names.length == 0)
			return null;
		Arrays.sort(names);
		JSONArray media = new JSONArray();
		for (String n : names)
			media.put("file://" + new File(aDir, n).getPath());
		return media.toString().replace("'", "\\u0027");
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String aText) {
		return aText.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
