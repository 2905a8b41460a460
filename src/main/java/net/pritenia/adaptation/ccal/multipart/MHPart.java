package net.pritenia.adaptation.ccal.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: its headers, then its data.
 */
public abstract class MHPart {
	protected static final String CRLF = "\r\n";

	protected final String iName;

	protected MHPart(String aName) {
		iName = aName;
	}

	/** The part's headers, each ending in CRLF, before the blank line. */
	protected abstract String headers();

	protected abstract long dataLength() throws IOException;

	protected abstract void writeData(OutputStream aOut) throws IOException;

	public boolean isRepeatable() {
		return true;
	}

	/** Bytes of the whole part after its boundary line. */
	public long length() throws IOException {
		return (headers() + CRLF).getBytes("US-ASCII").length + dataLength() + CRLF.length();
	}

	public void writeTo(OutputStream aOut) throws IOException {
		aOut.write((headers() + CRLF).getBytes("US-ASCII"));
		writeData(aOut);
		aOut.write(CRLF.getBytes("US-ASCII"));
	}
}
