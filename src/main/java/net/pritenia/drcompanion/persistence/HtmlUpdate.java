package net.pritenia.drcompanion.persistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.drcompanion.drm.SecurityProvider;

/**
 * Before an update or a reinstall replaces a page, the user's highlights and notes on it are
 * saved beside it (.ant) as a small HTML page, which the reader offers as the saved notes.
 */
class HtmlUpdate {
	private static final Pattern HIGHLIGHT = Pattern.compile(
			"<(\\w+)[^>]*class=\"" + MHHtml.HIGHLIGHT_CLASS + "\"[^>]*>(.*?)</\\1>", Pattern.DOTALL);

	private final MHHtml iHtml = new MHHtml();
	private SecurityProvider iSecurityProvider = null;

	void saveHighlightsNAnnotationsFor(String aShortBookId, String aHtmlPath) throws Exception {
		if (iSecurityProvider == null)
			iSecurityProvider = new SecurityProvider();
		iHtml.setCurrentHtml(iSecurityProvider.readFrom(aHtmlPath, aShortBookId));
		StringBuilder saved = new StringBuilder();
		Matcher m = HIGHLIGHT.matcher(iHtml.currentHtml());
		while (m.find())
			saved.append("<p class=\"").append(MHHtml.HIGHLIGHT_CLASS).append("\">").append(m.group(2)).append("</p>\n");
		for (String note : iHtml.getAllRelatedNotesTo(aHtmlPath))
			saved.append("<p class=\"mhNote\">").append(note.replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
		if (saved.length() == 0)
			return;
		String title = iHtml.getTitle();
		MHUtils.MHString.writeStringToFile("<html><head><meta charset=\"utf-8\"><title>" + (title == null ? "" : title)
				+ "</title></head><body>\n" + saved + "</body></html>", MHUrlBuilder.getAnnotationsFileFromUrl("file://" + aHtmlPath));
	}
}
