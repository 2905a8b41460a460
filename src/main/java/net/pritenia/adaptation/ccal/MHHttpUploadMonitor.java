package net.pritenia.adaptation.ccal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * Passes a request body through unchanged, its type and length included, and logs how many
 * bytes of it were sent.
 */
public class MHHttpUploadMonitor extends HttpEntityWrapper {

	public MHHttpUploadMonitor(HttpEntity aWrapped) {
		super(aWrapped);
	}

	@Override
	public void writeTo(OutputStream aOut) throws IOException {
		final long[] sent = { 0 };
		wrappedEntity.writeTo(new FilterOutputStream(aOut) {
			@Override
			public void write(byte[] aB, int aOff, int aLen) throws IOException {
				out.write(aB, aOff, aLen);
				sent[0] += aLen;
			}

			@Override
			public void write(int aB) throws IOException {
				out.write(aB);
				sent[0]++;
			}
		});
		MHUtils.MHLog.i(getClass().getSimpleName(), "sent " + sent[0] + " of " + getContentLength() + " bytes");
	}
}
