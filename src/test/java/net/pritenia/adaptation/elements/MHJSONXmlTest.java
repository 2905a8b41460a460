/*
 * Checks the conversion of server data into the Java forms callers cast to, and back. JSON objects
 * become Maps, arrays become Vectors, small numbers become Integers and large ones Longs. An XML
 * plist gives the same forms plus Dates, and both turn back into JSON with dates in server format.
 * A SOAP-style request written with MHXml must read back as nested Maps.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * What the server sends, JSON or an XML plist, in the forms the callers cast to, and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHJSONXmlTest {

	@Test
	@SuppressWarnings("unchecked")
	public void jsonObjectBecomesMapVectorIntegerAndBack() throws Exception {
		// The leading space must not stop the text being taken as JSON.
		String json = " {\"books\":[{\"bookID\":\"a\",\"fileSize\":12}],\"paid\":true,\"big\":5000000000}";
		assertTrue(MHJSON.isJSONString(json));
		Map<String, Object> map = new MHJSON.JSON2Java().getMap(json);
		Vector<Object> books = (Vector<Object>) map.get("books");
		Map<String, Object> book = (Map<String, Object>) books.get(0);
		// A number that fits an int comes back as an Integer, not a Long or a Double.
		assertEquals(Integer.valueOf(12), book.get("fileSize"));
		assertEquals(Boolean.TRUE, map.get("paid"));
		// 5000000000 is beyond the int range, so it must stay a Long.
		assertEquals(5000000000L, map.get("big"));

		// A Date has no JSON form, so it is written as text in the server date format.
		map.put("when", new Date(0));
		JSONObject back = new JSONObject(new MHJSON.Java2JSON().getJstrFrom(map));
		assertEquals("a", back.getJSONArray("books").getJSONObject(0).getString("bookID"));
		assertEquals(MHUtils.MHDate.formatToServer(new Date(0)), back.getString("when"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void plistBecomesMapVectorIntegerAndJson() throws Exception {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict>"
				+ "<key>bookID</key><string>com.pritenia.books.a</string>"
				+ "<key>fileSize</key><integer>42</integer>"
				+ "<key>check</key><true/>"
				+ "<key>expiresAt</key><date>2030-01-01T00:00:00Z</date>"
				+ "<key>tags</key><array><string>x</string><integer>1</integer></array>"
				+ "</dict></plist>";
		// XML starts with '<', so it must not be taken for JSON.
		assertFalse(MHJSON.isJSONString(plist));
		Map<String, Object> map = MHXml.plist2Map(plist);
		assertEquals("com.pritenia.books.a", map.get("bookID"));
		assertEquals(Integer.valueOf(42), map.get("fileSize"));
		assertEquals(Boolean.TRUE, map.get("check"));
		// A plist date element must become a Date, not text.
		assertTrue(map.get("expiresAt") instanceof Date);
		// Arrays may mix types; the second element is an integer element and must be an Integer.
		assertEquals(Integer.valueOf(1), ((Vector<Object>) map.get("tags")).get(1));

		JSONObject json = new JSONObject(new MHJSON.Java2JSON().getJstrFrom(map));
		assertEquals(42, json.getInt("fileSize"));
		assertEquals(MHUtils.MHDate.formatToServer((Date) map.get("expiresAt")), json.getString("expiresAt"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void soapRequestReadsBackAsNestedMap() throws Exception {
		// Type 1 is the type getType reports back below.
		MHXml xml = new MHXml(1);
		xml.start();
		xml.startTag("IsValidatedPractitioner");
		xml.writeAttributes("xmlns=\"https://soap.example/\"");
		xml.startTag("validationRequest");
		// null writes no attributes but still closes the start tag.
		xml.writeAttributes(null);
		xml.startTag("FirstName");
		xml.writeValue("A & B");
		xml.endTag();
		// Only FirstName was ended; the read-back below still finds the Envelope and Body wrappers
		// around the request tags.
		xml.stop();
		assertEquals(1, xml.getType());

		Map<String, Object> env = (Map<String, Object>) MHXml.xml2Map(xml.getContent()).get("Envelope");
		Map<String, Object> body = (Map<String, Object>) env.get("Body");
		Map<String, Object> req = (Map<String, Object>) ((Map<String, Object>) body.get("IsValidatedPractitioner"))
				.get("validationRequest");
		// The ampersand is escaped when written and comes back as a plain '&' when read.
		assertEquals("A & B", req.get("FirstName"));
	}
}
