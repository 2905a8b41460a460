package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * Downloads a URL into a file on a thread of its own. The bytes go to a part file beside the
 * destination (its name with the partial extension); a part file left by an earlier try is
 * resumed with a Range request, and the finished part file is renamed to the destination.
 * The observer hears the progress (total length or -1, bytes on disk), then either the end or
 * the exception, which also takes what its end throws. abort() stops the request and waits for
 * the thread; a part file is kept for the next try.
 */
public class MHHttpDownloadWorker implements Runnable {

	public interface HttpDownloadWorkerIntf {
		void dwnlOnException(Exception e);
		void dwnlReportProgress(long aLength, long aProgress, long aPercentage);
		void dwnlOnDone() throws Exception;
	}

	private static final long REPORT_EVERY_MS = 250;

	private final String iUrl;
	private final String iDstFile;
	private final String iPartFile;
	private MHHttpClient iClient;
	private HttpDownloadWorkerIntf iObserver;
	private HttpGet iRequest;
	private Thread iThread;
	private volatile boolean iAborted = false;

	public MHHttpDownloadWorker(String aUrl, String aDstFile, String aPartialExt) {
		iUrl = aUrl;
		iDstFile = aDstFile;
		iPartFile = MHUrlBuilder.stripExtension(aDstFile) + aPartialExt;
	}

	public String dstFile() {
		return iDstFile;
	}

	public synchronized void start(MHHttpClient aClient, HttpDownloadWorkerIntf aObserver) {
		iClient = aClient != null ? aClient : new MHHttpClient();
		iObserver = aObserver;
		iThread = new MHSystem.MHThread(this, "MHHttpDownloadWorker");
		iThread.start();
	}

	public synchronized boolean isRunning() {
		return iThread != null && iThread.isAlive();
	}

	public void abort() {
		Thread t;
		synchronized (this) {
			t = iThread;
			if (t == null || !t.isAlive())
				return;
			iAborted = true;
			if (iRequest != null)
				iRequest.abort();
		}
		if (t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		try {
			download();
		} catch (Exception e) {
			iObserver.dwnlOnException(e);
			return;
		}
		try {
			iObserver.dwnlOnDone();
		} catch (Exception e) {
			iObserver.dwnlOnException(e);
		}
	}

	private void download() throws Exception {
		File part = new File(iPartFile);
		long have = part.length();
		HttpGet req = MHHttpClient.openGET(iUrl);
		if (have > 0)
			req.setHeader("Range", "bytes=" + have + "-");
		synchronized (this) {
			if (iAborted)
				throw new IOException("Download aborted");
			iRequest = req;
		}
		HttpResponse response = iClient.execute(req);
		HttpEntity entity = response.getEntity();
		InputStream in = null;
		FileOutputStream out = null;
		try {
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
				// the part file is already whole
			} else if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			} else {
				boolean append = status == HttpStatus.SC_PARTIAL_CONTENT;
				if (!append)
					have = 0;
				long total = entity.getContentLength() < 0 ? -1 : have + entity.getContentLength();
				in = entity.getContent();
				out = new FileOutputStream(part, append);
				byte[] buf = new byte[MHUtils.MHStream.COPY_BUFFER_SIZE * 4];
				long lastReport = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					have += n;
					long now = System.currentTimeMillis();
					if (!iAborted && now - lastReport >= REPORT_EVERY_MS) {
						lastReport = now;
						iObserver.dwnlReportProgress(total, have, total > 0 ? have * 100 / total : 0);
					}
				}
				out.close();
				out = null;
				if (total > 0 && have < total)
					throw new IOException("Download ended early");
			}
		} finally {
			MHUtils.closeNignoreException(out);
			if (in == null)
				EntityUtils.consumeQuietly(entity);
			MHUtils.closeNignoreException(in);
			synchronized (this) {
				iRequest = null;
			}
		}
		if (iAborted)
			throw new IOException("Download aborted");
		File dst = new File(iDstFile);
		dst.delete();
		if (!part.renameTo(dst))
			throw new IOException("Cannot rename " + iPartFile);
	}
}
