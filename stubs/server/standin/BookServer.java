package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the book and sign-in servers, on loopback. It serves a folder of books, each a
 * plain folder named by its long id: info.plist, index.html, css/, html/, icons/icon.png and
 * searchDB.sql as SQL text, built into the book's SQLite search database when the book is
 * downloaded. A book's update/ folder, if any, is its newer revision: the changed and new
 * files, a file "revision" with the revision's time (seconds) and a file "deletedFiles" that
 * lists removed files. A file "newrevision" names the book's next revision, a book of its own
 * (a new long id), which the update check then announces. What checks a licence (book keys,
 * institutional sign-in) always refuses. It runs inside the Robolectric host, which gives it
 * SQLite.
 */
public class BookServer {
	public static final String PREFIX = "com.pritenia.books.";

	private final File iBooks;
	private final HttpServer iServer;
	/** Each request, in order: method, path and query, its Range if any, then its body. */
	public final List<String> iRequests = new ArrayList<String>();

	public BookServer(File aBooks, int aPort) throws IOException {
		iBooks = aBooks;
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		iServer.createContext("/", this::handle);
	}

	public BookServer start() {
		iServer.start();
		return this;
	}

	public void stop() {
		iServer.stop(0);
	}

	private void handle(HttpExchange aEx) throws IOException {
		try {
			Map<String, String> q = query(aEx.getRequestURI().getRawQuery());
			String path = aEx.getRequestURI().getPath();
			String range = aEx.getRequestHeaders().getFirst("Range");
			synchronized (iRequests) {
				iRequests.add(aEx.getRequestMethod() + " " + aEx.getRequestURI() + (range == null ? "" : " Range: " + range) + "\n"
						+ new String(aEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			File book = q.containsKey("bookID") ? bookFolder(q.get("bookID")) : null;
			switch (path) {
			case "/books/info.plist":
				send(aEx, 200, "application/json", new JSONObject().put("book", info(book)).toString().getBytes(StandardCharsets.UTF_8));
				break;
			case "/books/icon":
				send(aEx, 200, "image/png", Files.readAllBytes(new File(book, "icons/icon.png").toPath()));
				break;
			case "/books/download_book":
				sendRange(aEx, bookZip(book));
				break;
			case "/books/book_store_update":
				long have = Long.parseLong(q.get("time"));
				long newer = revisionTime(book);
				File next = new File(book, "newrevision");
				JSONObject answer = next.isFile() ? new JSONObject().put("newrevision", new String(Files.readAllBytes(next.toPath()), StandardCharsets.UTF_8).trim())
						: new JSONObject().put("newupdate", newer > have ? String.valueOf(newer) : "");
				send(aEx, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
				break;
			case "/books/download_book_store_update":
				sendRange(aEx, updateBundle(book));
				break;
			case "/users/register_device":
			case "/users/usage_log":
				send(aEx, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
				break;
			default:
				// book keys, institutional sign-in and anything unknown: refused
				send(aEx, 403, "text/plain", "Refused".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(aEx, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private File bookFolder(String aId) throws IOException {
		File f = new File(iBooks, aId.startsWith(PREFIX) ? aId : PREFIX + aId);
		if (!new File(f, "info.plist").isFile())
			throw new IOException("No book " + aId);
		return f;
	}

	/** The book's info.plist as the JSON entry of the store, its size that of its package. */
	private JSONObject info(File aBook) throws Exception {
		JSONObject info = new JSONObject();
		Element dict = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(aBook, "info.plist")).getElementsByTagName("dict").item(0);
		String key = null;
		for (Node n = dict.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("key"))
				key = e.getTextContent();
			else if (e.getTagName().equals("integer"))
				info.put(key, Integer.parseInt(e.getTextContent().trim()));
			else if (e.getTagName().equals("true") || e.getTagName().equals("false"))
				info.put(key, Boolean.parseBoolean(e.getTagName()));
			else
				info.put(key, e.getTextContent());
		}
		int size = bookZip(aBook).length;
		info.put("fileSize", size);
		info.put("bookPackageFilesize", String.valueOf(size));
		return info;
	}

	private static long revisionTime(File aBook) throws IOException {
		File rev = new File(aBook, "update/revision");
		return rev.isFile() ? Long.parseLong(new String(Files.readAllBytes(rev.toPath()), StandardCharsets.UTF_8).trim()) : 0;
	}

	/** The book's package: its files under com.pritenia.books.<short id>/, the search database built. */
	private byte[] bookZip(File aBook) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addFolder(zip, aBook, aBook.getName() + "/", "update");
		zip.close();
		return bytes.toByteArray();
	}

	/** The newer revision's changed files, and the list of removed ones, as an update bundle. */
	private byte[] updateBundle(File aBook) throws Exception {
		File update = new File(aBook, "update");
		if (!update.isDirectory())
			throw new IOException("No update");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addFolder(zip, update, aBook.getName() + "/", "revision");
		zip.close();
		return bytes.toByteArray();
	}

	private void addFolder(ZipOutputStream aZip, File aDir, String aPrefix, String aSkip) throws Exception {
		for (File f : aDir.listFiles()) {
			if (f.getName().equals(aSkip))
				continue;
			if (f.isDirectory()) {
				addFolder(aZip, f, aPrefix + f.getName() + "/", null);
				continue;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			String name = aPrefix + f.getName();
			if (f.getName().equals("deletedFiles")) {
				// the entries a bundle removes, named as in the book's package
				StringBuilder list = new StringBuilder();
				for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
					if (line.trim().length() > 0)
						list.append(aPrefix).append(line.trim()).append('\n');
				data = list.toString().getBytes(StandardCharsets.UTF_8);
				name = "deletedFiles";
			} else if (f.getName().equals("searchDB.sql"))
				data = searchDatabase(data);
			ZipEntry e = new ZipEntry(name);
			e.setTime(f.lastModified());
			aZip.putNextEntry(e);
			aZip.write(data);
			aZip.closeEntry();
		}
	}

	/** Runs the SQL text into a new SQLite database and gives its bytes. */
	private static byte[] searchDatabase(byte[] aSql) throws IOException {
		File db = File.createTempFile("searchDB", ".sql");
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		try {
			for (String statement : new String(aSql, StandardCharsets.UTF_8).split(";\\s*\n"))
				if (statement.trim().length() > 0)
					sql.execSQL(statement);
		} finally {
			sql.close();
		}
		byte[] bytes = Files.readAllBytes(db.toPath());
		db.delete();
		return bytes;
	}

	private static Map<String, String> query(String aQuery) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (aQuery != null)
			for (String pair : aQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static void send(HttpExchange aEx, int aStatus, String aType, byte[] aBody) throws IOException {
		aEx.getResponseHeaders().set("Content-Type", aType);
		aEx.sendResponseHeaders(aStatus, aBody.length);
		OutputStream out = aEx.getResponseBody();
		out.write(aBody);
		out.close();
	}

	/** The body, or the part of it after a Range's first byte. */
	private static void sendRange(HttpExchange aEx, byte[] aBody) throws IOException {
		String range = aEx.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (from >= aBody.length && from > 0) {
			aEx.getResponseHeaders().set("Content-Range", "bytes */" + aBody.length);
			aEx.sendResponseHeaders(416, -1);
			aEx.close();
			return;
		}
		aEx.getResponseHeaders().set("Content-Type", "application/zip");
		if (from > 0)
			aEx.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (aBody.length - 1) + "/" + aBody.length);
		aEx.sendResponseHeaders(from > 0 ? 206 : 200, aBody.length - from);
		OutputStream out = aEx.getResponseBody();
		out.write(aBody, from, aBody.length - from);
		out.close();
	}
}
