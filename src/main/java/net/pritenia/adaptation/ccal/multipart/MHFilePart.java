/*
 * Sends one file as a form-data part: its headers name the field, the file and its type, and its
 * data is the file's bytes, counted by file size so the body's length is known before sending.
 */
package net.pritenia.adaptation.ccal.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * A file field of a form: the file's bytes, under its name.
 */
public class MHFilePart extends MHPart {
	private final MHFilePartSource iSource;
	private final String iContentType;
	private final String iCharset;

	public MHFilePart(String aName, MHFilePartSource aSource, String aContentType, String aCharset) {
		super(aName);
		iSource = aSource;
		iContentType = aContentType;
		iCharset = aCharset;
	}

	@Override
	protected String headers() {
		// The charset parameter is left out of Content-Type when iCharset is null.
		return "Content-Disposition: form-data; name=\"" + iName + "\"; filename=\"" + iSource.getFileName() + "\"" + CRLF
				+ "Content-Type: " + iContentType + (iCharset == null ? "" : "; charset=" + iCharset) + CRLF
				+ "Content-Transfer-Encoding: binary" + CRLF;
	}

	@Override
	protected long dataLength() {
		return iSource.getLength();
	}

	@Override
	protected void writeData(OutputStream aOut) throws IOException {
		// A new stream is opened on each write, so the part can be written more than once.
		InputStream in = iSource.createInputStream();
		try {
			MHUtils.MHStream.copy(in, aOut);
		} finally {
			in.close();
		}
	}
}
