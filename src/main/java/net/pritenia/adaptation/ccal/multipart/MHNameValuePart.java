/*
 * Sends a text field as a form-data part, its value encoded to bytes once so that their count is
 * the data length.
 */
package net.pritenia.adaptation.ccal.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A text field of a form.
 */
public class MHNameValuePart extends MHPart {
	private final byte[] iValue;
	private final String iCharset;

	public MHNameValuePart(String aName, String aValue, String aCharset) throws IOException {
		super(aName);
		// Without a charset the value is encoded as US-ASCII, and the header names that charset.
		iCharset = aCharset == null ? "US-ASCII" : aCharset;
		// An unknown charset throws UnsupportedEncodingException, an IOException, from the
		// constructor.
		iValue = aValue.getBytes(iCharset);
	}

	@Override
	protected String headers() {
		return "Content-Disposition: form-data; name=\"" + iName + "\"" + CRLF
				+ "Content-Type: text/plain; charset=" + iCharset + CRLF;
	}

	@Override
	protected long dataLength() {
		return iValue.length;
	}

	@Override
	protected void writeData(OutputStream aOut) throws IOException {
		aOut.write(iValue);
	}
}
