/*
 * Checks the multipart body that MHHttpClient sends for a file upload. A local HttpServer records
 * the Content-Type, Content-Length and body of the one request. The test then checks the boundary,
 * the plain-text filename field, the file part with the file's bytes and the closing boundary.
 */
package net.pritenia.adaptation.ccal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

/**
 * A file upload sends a multipart body that carries the file name field and the file's bytes,
 * with its length given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHMultipartUploadTest {
	@Rule
	public TemporaryFolder iDir = new TemporaryFolder();

	private HttpServer iServer;
	private volatile String iBody;
	private volatile String iType;
	private volatile String iLength;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the test reads it back when building the URL.
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/log", ex -> {
			iType = ex.getRequestHeaders().getFirst("Content-Type");
			iLength = ex.getRequestHeaders().getFirst("Content-Length");
			iBody = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// A length of 2 matches the two bytes of "OK".
			ex.sendResponseHeaders(200, 2);
			OutputStream out = ex.getResponseBody();
			out.write("OK".getBytes());
			out.close();
		});
		iServer.start();
	}

	@After
	public void tearDown() {
		iServer.stop(0);
	}

	@Test
	public void uploadCarriesItsParts() throws Exception {
		File log = new File(iDir.getRoot(), "usage.log");
		Files.write(log.toPath(), "USAGE,u,1,LAUNCH\r\n".getBytes("UTF-8"));
		// The last two arguments are the file name to send and the form field name of the file
		// part.
		MHHttpClient.uploadFilePOST(MHHttpClient.openPOST("http://127.0.0.1:" + iServer.getAddress().getPort() + "/log"),
				log.getPath(), "usage.log", "file");

		assertTrue(iType.startsWith("multipart/form-data; boundary="));
		// The boundary is everything after the first '=' in the Content-Type header.
		String boundary = iType.substring(iType.indexOf('=') + 1);
		// The declared length must equal the body's UTF-8 byte count, so the body is sent with a
		// fixed length.
		assertEquals(String.valueOf(iBody.getBytes("UTF-8").length), iLength);
		assertTrue(iBody.startsWith("--" + boundary + "\r\n"));
		assertTrue(iBody.contains("name=\"filename\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nusage.log\r\n"));
		assertTrue(iBody.contains("name=\"file\"; filename=\"usage.log\""));
		// The file's bytes are followed by a CRLF, and then the closing boundary, which ends in
		// two dashes.
		assertTrue(iBody.contains("\r\n\r\nUSAGE,u,1,LAUNCH\r\n\r\n--" + boundary + "--\r\n"));
	}
}
