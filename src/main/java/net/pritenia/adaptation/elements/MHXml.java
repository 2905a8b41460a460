/*
 * Converts between XML and plain Java values. The static readers parse with a namespace-aware DOM
 * parser and walk element children only: plistValue turns each property-list tag into a Java type,
 * and elementValue nests maps by local name. The writer is an instance that appends to one
 * StringBuilder. A stack of open tag names lets endTag and stop write the matching close tags. A
 * pending flag holds back the '>' of a start tag so attributes can still be added. Calls must run
 * start, then balanced startTag and endTag pairs, then stop, before getContent.
 */
package net.pritenia.adaptation.elements;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import android.util.Base64;

/**
 * XML in two forms. Reading: an XML property list becomes a Map (dict), Vector (array), String,
 * Integer, Double, Boolean, Date or byte[]; any other XML (a SOAP reply) becomes a Map of
 * element local names, a text-only element a String. Writing (type 1): a SOAP 1.2 request,
 * built tag by tag between start() and stop().
 */
public class MHXml {
	public static final int SOAP_REQUEST = 1;

	private final int iType;
	private final StringBuilder iContent = new StringBuilder();
	/**
	 * Names of elements opened and not yet closed, innermost on top; endTag pops from here.
	 */
	private final Stack<String> iOpenTags = new Stack<String>();
	/**
	 * True while the last start tag still lacks its '>'; every write method calls closePendingTag
	 * first, so attributes must come right after startTag.
	 */
	private boolean iTagPending = false;

	public MHXml(int aType) {
		iType = aType;
	}

	public int getType() {
		return iType;
	}

	public String getContent() {
		return iContent.toString();
	}

	/**
	 * The envelope's start tag is written whole, so only its name is pushed; the body then opens
	 * through startTag and stays pending until the next write.
	 */
	public void start() {
		iContent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
				.append(" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		iOpenTags.push("soap12:Envelope");
		startTag("soap12:Body");
	}

	/** Opens a start tag; writeAttributes or writeValue closes it. */
	public void startTag(String aName) {
		// A parent's start tag that is still open is closed first, so nested startTag calls give
		// <a><b and not <a<b.
		closePendingTag();
		iContent.append('<').append(aName);
		iOpenTags.push(aName);
		iTagPending = true;
	}

	public void writeAttributes(String aAttributes) {
		// aAttributes is written as is, without escaping; null writes only the closing '>'.
		if (aAttributes != null)
			iContent.append(' ').append(aAttributes);
		closePendingTag();
	}

	public void writeValue(String aValue) {
		closePendingTag();
		// aValue must not be null, since escape calls replace on it; '&' is replaced first so the
		// entities added after it are not escaped twice.
		iContent.append(escape(aValue));
	}

	public void endTag() {
		closePendingTag();
		// An empty element still gets a separate close tag: startTag("x") then endTag() gives
		// <x></x>.
		iContent.append("</").append(iOpenTags.pop()).append('>');
	}

	/** Closes every element still open, the envelope last. */
	public void stop() {
		// The envelope sits at the bottom of the stack, so it closes last and a second stop writes
		// nothing.
		while (!iOpenTags.isEmpty())
			endTag();
	}

	private void closePendingTag() {
		if (iTagPending)
			iContent.append('>');
		iTagPending = false;
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Map<String, Object> plist2Map(String aXml) throws Exception {
		return plist2Map(new ByteArrayInputStream(aXml.getBytes("UTF-8")));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> plist2Map(InputStream aIn) throws Exception {
		// The document element is the plist element, and its first child element is the top value.
		// The cast assumes that value is a dict, so any other tag throws ClassCastException; an
		// empty plist gives null.
		Element dict = firstChildElement(parse(aIn).getDocumentElement());
		return dict == null ? null : (Map<String, Object>) plistValue(dict);
	}

	/** null when the file cannot be read or parsed. */
	public static Map<String, Object> plist2MapFromFile(String aPath) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(aPath);
			return plist2Map(in);
		} catch (Exception e) {
			// Every exception, I/O or parse, gives null, so a missing file and a malformed one
			// look the same to the caller.
			return null;
		} finally {
			MHUtils.closeNignoreException(in);
		}
	}

	public static Map<String, Object> xml2Map(String aXml) throws Exception {
		Element root = parse(new ByteArrayInputStream(aXml.getBytes("UTF-8"))).getDocumentElement();
		Map<String, Object> map = new HashMap<String, Object>();
		// The root's local name is the only key, so a SOAP reply gives {Envelope: {Body: {...}}}
		// with the namespace prefixes dropped.
		map.put(localName(root), elementValue(root));
		return map;
	}

	private static Document parse(InputStream aIn) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what makes getLocalName return names without their prefixes,
		// which localName relies on.
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		// a plist names its DTD by URL: nothing is fetched for it
		b.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String aPublicId, String aSystemId) {
				// Every external entity, the plist DTD included, resolves to empty input.
				return new InputSource(new StringReader(""));
			}
		});
		return b.parse(aIn);
	}

	private static Object plistValue(Element aE) throws Exception {
		String tag = aE.getTagName();
		// The text is trimmed for the number, date and data parsers; the fallback at the end
		// returns the untrimmed text.
		String text = aE.getTextContent().trim();
		if (tag.equals("dict")) {
			Map<String, Object> map = new HashMap<String, Object>();
			String key = null;
			// Keys and values alternate as sibling elements, and each value takes the last key
			// read. A value before any key lands under the null key, and a repeated key keeps the
			// later value.
			for (Element e = firstChildElement(aE); e != null; e = nextElement(e)) {
				if (e.getTagName().equals("key"))
					key = e.getTextContent();
				else
					map.put(key, plistValue(e));
			}
			return map;
		}
		if (tag.equals("array")) {
			Vector<Object> v = new Vector<Object>();
			for (Element e = firstChildElement(aE); e != null; e = nextElement(e))
				v.add(plistValue(e));
			return v;
		}
		if (tag.equals("integer")) {
			// Values that fit an int come back as Integer, larger ones as Long: 42 gives Integer
			// 42, and 3000000000 gives Long because the int cast changes it.
			long l = Long.parseLong(text);
			if (l == (int) l)
				return Integer.valueOf((int) l);
			return Long.valueOf(l);
		}
		if (tag.equals("real"))
			return Double.valueOf(text);
		if (tag.equals("true") || tag.equals("false"))
			return Boolean.valueOf(tag);
		if (tag.equals("date")) {
			// Dates are read in UTC with a literal Z after the seconds. A formatter is built on
			// each call because SimpleDateFormat instances are not thread-safe.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(text);
		}
		if (tag.equals("data"))
			return Base64.decode(text, Base64.DEFAULT);
		// A string and any unknown tag return the raw, untrimmed text.
		return aE.getTextContent();
	}

	private static Object elementValue(Element aE) {
		Element child = firstChildElement(aE);
		// A leaf element gives its text, and an element with children gives a map. Siblings with
		// the same local name overwrite each other, so the last one is kept.
		if (child == null)
			return aE.getTextContent();
		Map<String, Object> map = new HashMap<String, Object>();
		for (; child != null; child = nextElement(child))
			map.put(localName(child), elementValue(child));
		return map;
	}

	private static String localName(Element aE) {
		return aE.getLocalName() != null ? aE.getLocalName() : aE.getTagName();
	}

	private static Element firstChildElement(Node aN) {
		Node n = aN.getFirstChild();
		// This skips text nodes such as whitespace between tags, comments and other non-element
		// nodes; the result is null when no element follows.
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Node aN) {
		Node n = aN.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}
}
