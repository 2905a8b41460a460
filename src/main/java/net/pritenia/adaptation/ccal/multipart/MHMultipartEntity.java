package net.pritenia.adaptation.ccal.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data body of the given parts, with its length known before it is sent.
 * The boundary comes from the parameter "http.method.multipart.boundary" when set, else it is
 * made anew. The last argument, a size hint, is not used.
 */
public class MHMultipartEntity extends AbstractHttpEntity {
	public static final String BOUNDARY_PARAM = "http.method.multipart.boundary";

	private final MHPart[] iParts;
	private final String iBoundary;

	public MHMultipartEntity(MHPart[] aParts, HttpParams aParams, long aSizeHint) {
		iParts = aParts;
		Object b = aParams == null ? null : aParams.getParameter(BOUNDARY_PARAM);
		iBoundary = b != null ? b.toString() : UUID.randomUUID().toString().replace("-", "");
		setContentType("multipart/form-data; boundary=" + iBoundary);
	}

	@Override
	public boolean isRepeatable() {
		for (MHPart p : iParts)
			if (!p.isRepeatable())
				return false;
		return true;
	}

	@Override
	public long getContentLength() {
		try {
			long len = ("--" + iBoundary + "--\r\n").length();
			for (MHPart p : iParts)
				len += ("--" + iBoundary + "\r\n").length() + p.length();
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream aOut) throws IOException {
		for (MHPart p : iParts) {
			aOut.write(("--" + iBoundary + "\r\n").getBytes("US-ASCII"));
			p.writeTo(aOut);
		}
		aOut.write(("--" + iBoundary + "--\r\n").getBytes("US-ASCII"));
		aOut.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
