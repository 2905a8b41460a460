/*
 * Static helpers, grouped in nested classes, for an Android app: null-tolerant strings and quiet
 * close, sleep and wait; date conversion in one fixed server format; certificate fingerprints; bit
 * flags and a thread control flag built on them; random numbers; stream, file and path utilities;
 * substring and regex search returning ranges; a one-slot object store; and URL parsing. The file
 * helpers read and write through the stream helpers, and URL parameter parsing finds its split
 * point with the regex range search. The thread control flag uses its own monitor for wait and
 * notify, so its waiting methods are synchronized. The object store is process-wide static state:
 * each set must be followed by clear before the next set.
 */
package net.pritenia.adaptation.elements;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MHUtils {

	public static String emptyIfnull(String aStr) {
		if(aStr == null)
			return "";
		else
			return aStr;
	}

	/**
	 * Tolerates null, and swallows any exception from close, so it can run in a finally block
	 * without replacing an exception already being thrown.
	 */
	public static void closeNignoreException(Closeable aObj) {
		if(aObj != null)
			try {
				aObj.close();
			} catch (Exception e) {
			}
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, so the caller cannot tell a short sleep
	 * from a full one.
	 */
	public static void sleepNignoreException(long aMs) {
		try {
			Thread.sleep(aMs);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The caller must hold o's monitor, otherwise wait throws IllegalMonitorStateException, which
	 * is not caught here. A negative aMs waits until notified; zero goes to wait(0), which also
	 * waits with no time limit.
	 */
	public static void waitNignoreException(Object o, final long aMs) {
		try {
			if(aMs < 0)
				o.wait();
			else
				o.wait(aMs);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Wraps a Bundle; the one-argument constructor keeps the given reference, so writes reach the
	 * caller's Bundle. A missing key reads as null from getString and 0 from getInt.
	 */
	static public class MHBundle {
		private Bundle iBundle = null;

		public MHBundle() {
			iBundle = new Bundle();
		}

		public MHBundle(Bundle b) {
			iBundle = b;
		}

		public void putString(String aKey, String aValue) {
			iBundle.putString(aKey, aValue);
		}

		public void putInt(String aKey, int aValue) {
			iBundle.putInt(aKey, aValue);
		}

		public String getString(String aKey) {
			return iBundle.getString(aKey);
		}

		public int getInt(String aKey) {
			return iBundle.getInt(aKey);
		}

		public Bundle bundle() {
			return iBundle;
		}
	}

	public static interface MHCancellable {
		public void setCancelFlag();
	}

	static public class MHColor {
		public int iColor = 0;

		public MHColor() {
		}

		public MHColor(int aColor) {
			iColor = aColor;
		}
	}

	static public class MHDate {

		/**
		 * The date part is followed directly by the time part with no separator, so server strings
		 * must match that shape after parseFromServer strips their letters.
		 */
		static final String FORMAT = "yyyy-MM-ddHH:mm:ss";

		/**
		 * A null aLater means the current time, because a new GregorianCalendar starts at now; a
		 * null aEarlier throws. Integer division truncates toward zero: 36 hours gives 1, minus 36
		 * hours gives -1. Raw milliseconds are divided by 86,400,000, so a 23-hour or 25-hour
		 * daylight-saving day is not a full day.
		 */
		public static long calcDayDifference(Date aEarlier, Date aLater) {
			GregorianCalendar earlier = new GregorianCalendar();
			GregorianCalendar later = new GregorianCalendar();

			if (aLater != null)
				later.setTime(aLater);
			earlier.setTime(aEarlier);
			long milis2 = later.getTimeInMillis();
			long milis1 = earlier.getTimeInMillis();
			long diffDays = (milis2 - milis1) / (24 * 60 * 60 * 1000);

			return diffDays;
		}

		/*
		 * letters (e.g. a date/time separator) are stripped before parsing
		 */

		@SuppressLint("SimpleDateFormat")
		public static Date parseFromServer(String aDate) {
			// Removing runs of letters turns a value with a letter between date and time into
			// FORMAT's shape. A parse failure gives null; a null aDate throws before the try.
			// Parsing uses the default time zone.
			SimpleDateFormat dataF = new SimpleDateFormat(FORMAT);
			String sdt = aDate.replaceAll("[A-Za-z]+", "");
			Date dt = null;
			try {
				dt = dataF.parse(sdt);
			} catch (Exception e) {
			}
			return dt;
		}

		/**
		 * Only ZONE_OFFSET is used, not DST_OFFSET, so results are off by the daylight-saving
		 * amount while it applies. With an offset of +3,600,000 ms, 0 becomes 3,600,000; gmt2local
		 * subtracts the same offset, so the two undo each other.
		 */
		public static long local2gmt(long tmMillisec) {
			long offset = (new GregorianCalendar()).get(Calendar.ZONE_OFFSET);
			return tmMillisec + offset;

		}

		public static long gmt2local(long tmMillisec) {
			long offset = (new GregorianCalendar()).get(Calendar.ZONE_OFFSET);
			return tmMillisec - offset;

		}

		@SuppressLint("SimpleDateFormat")
		public static String formatToServer(Date aDate) {
			SimpleDateFormat dataF = new SimpleDateFormat(FORMAT);
			// Null gives a fixed placeholder in FORMAT's shape, so the server always receives a
			// value.
			return aDate == null ? "2000-01-0000:00:00" : dataF.format(aDate);
		}

		public static String formatToDisplay(Date aDate) {
			DateFormat dataF = DateFormat.getDateInstance(DateFormat.LONG);
			// Uses the default locale's long style; null gives "Not set".
			return aDate == null ? "Not set" : dataF.format(aDate);
		}

		/**
		 * Whole seconds since the epoch, truncated: 1,999 ms gives 1.
		 */
		public static long timeIntervalSince1970() {
			return (new Date()).getTime() / 1000;
		}

		public static long timeIntervalSince1970(Date aDate) {
			return aDate.getTime() / 1000;
		}
	}

	/**
	 * Fingerprint of a certificate: the SHA-1 digest of its encoded form in upper-case hex.
	 */
	public static class MHCrypto {
		public static String hash(java.security.cert.X509Certificate aCert) throws java.security.cert.CertificateException {
			try {
				// "%02X" prints a negative byte as its unsigned value, so -1 becomes "FF"; the
				// 20-byte SHA-1 digest yields 40 characters. A missing algorithm is rethrown as
				// CertificateException, so callers handle one exception type.
				byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(aCert.getEncoded());
				StringBuilder sb = new StringBuilder();
				for (byte b : d)
					sb.append(String.format("%02X", b));
				return sb.toString();
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new java.security.cert.CertificateException(e);
			}
		}
	}

	public static class MHError {

		private String iTag;
		public int iCode;
		private String iInfo;

		private MHError(String aTag, int aCode, String aInfo) {
			iTag = aTag;
			iCode = aCode;
			iInfo = aInfo;
		}

		public static MHError get(String aTag, int aCode, String aInfo) {
			return new MHError(aTag, aCode, aInfo);
		}

		public static MHError create(String aTag, int aCode, String aInfo) {
			return new MHError(aTag, aCode, aInfo);
		}

		/**
		 * Prefers iInfo and falls back to iTag, which may itself be null; a null err throws.
		 */
		static public String getMessageFrom(MHError err) {
			return err.iInfo != null ? err.iInfo : err.iTag;
		}
	}

	/**
	 * Every query masks to the low 24 bits, so bits 24 to 31 can be set but never seen. With iFlag
	 * 0b101 and mask 0b011, checkBits is false and atLeastOneBit is true; mask 0 makes checkBits
	 * true and atLeastOneBit false.
	 */
	public static class MHFlag {
		protected volatile int iFlag = 0;

		synchronized final public boolean checkBits(final int aMask) {
			return (iFlag & 0x00ffffff & aMask) == aMask;
		}

		synchronized final public boolean atLeastOneBit(int aMask) {
			return (iFlag & 0x00ffffff & aMask) != 0;
		}

		synchronized final public int get() {
			return iFlag & 0x00ffffff;
		}

		synchronized final public void setBits(final int aMask) {
			iFlag |= aMask;
		}

		synchronized final public void clearBits(final int aMask) {
			iFlag &= ~aMask;
		}
	}

	public static class MHLog {
		/**
		 * Returns only the simple class name, which is empty for an anonymous class.
		 */
		static public String OBJ_METHOD_TAG(Object aThis) {
			return aThis.getClass().getSimpleName();
		}

		/**
		 * A null message, such as a missing getLocalizedMessage, is logged as an empty string.
		 */
		static public void i(String aTag, String aMsg) {
			Log.i(aTag, aMsg == null ? "" : aMsg);
		}
	}

	public static class MHMath {

		/**
		 * Seeded once when the class loads and shared by every method below.
		 */
		static private Random iRand = new Random(System.nanoTime());

		/**
		 * Returns -1 when aWhole is zero or negative, and truncates: whole 3, part 2 gives 0.666,
		 * so 66. A part above the whole gives more than 100.
		 */
		public static int calcPercentage(long aWhole, long aPart) {
			int prc = -1;

			if (aWhole > 0) {
				double p = (double) aPart / aWhole;
				prc = (int) (p * 100);
			}
			return prc;
		}

		public static double randomFrom0to1() {
			double random = iRand.nextDouble();
			while (random == 1.0) {
				random = iRand.nextDouble();
			}
			return random;
		}

		/**
		 * random times 4,294,967,295 lies in [0, 4,294,967,295). The int cast clamps anything from
		 * 2^31 up to 0x7fffffff, so those draws are retried, and results lie in [0, 2^31 - 1). For
		 * example, 0.25 gives 1,073,741,823, while 0.75 clamps and is redrawn.
		 */
		public static int random32bit() {
			double div = 0xffffffffL;
			int r;
			double random = iRand.nextDouble();
			r = (int) (random * div);
			while (r == 0x7fFFffFF)
				r = (int) (iRand.nextDouble() * div);
			return r;
		}

		public static int randomSign() {
			int random = iRand.nextInt();
			// The low bit of nextInt picks the sign, so each result comes up about half the time.
			return (random & 1) != 0 ? 1 : -1;
		}

		public static int dpi2px(int px, final float density) {

			// Adding 0.5 before truncation rounds non-negative results half up: 3 at density 1.5
			// gives 4.5 + 0.5, so 5.
			return (int) (px * density + 0.5);
		}
	}

	/**
	 * The search methods set location to -1 when nothing is found and leave length at 0.
	 */
	public static class MHRange {
		public int length;
		public int location;

		static MHRange MakeRange(int location, int length) {
			MHRange r = new MHRange();
			r.location = location;
			r.length = length;
			return r;
		}
	}

	static public class MHSize {
		public float width;
		public float height;

		public MHSize() {
		}

		public MHSize(float w, float h) {
			width = w;
			height = h;
		}
	}

	public static class MHStream {
		static final public int COPY_BUFFER_SIZE = 2048;

		/**
		 * Decodes the stream as UTF-8 until its end without closing it; null input gives null.
		 */
		static public String stringFrom(InputStream aIn) throws Exception {
			if (aIn != null) {
				Writer writer = new StringWriter();
				char[] buffer = new char[2048];
				Reader reader = new InputStreamReader(aIn, "utf-8");
				for (;;) {
					int n = reader.read(buffer);
					if (n == -1)
						break;
					writer.write(buffer, 0, n);
				}
				return writer.toString();
			}
			return null;
		}

		static public void appendStringTo(String aS, OutputStream aOut)
				throws Exception {
			if (aOut != null) {
				Reader reader = new StringReader(aS);
				char[] buffer = new char[2048];
				// Closing the writer flushes its buffered bytes and also closes aOut, so aOut
				// cannot be written again after this call. A null aS throws.
				Writer writer = new OutputStreamWriter(aOut, "utf-8");
				for (;;) {
					int n = reader.read(buffer);
					if (n == -1)
						break;
					writer.write(buffer, 0, n);
				}
				writer.close();
				aOut.flush();
			}
		}

		/**
		 * Reads until end of stream; neither stream is closed, and aTo is only flushed.
		 */
		static public void copy(InputStream aFrom, OutputStream aTo)
				throws IOException {
			final byte[] data = new byte[COPY_BUFFER_SIZE];
			for (;;) {
				final int cnt = aFrom.read(data, 0, COPY_BUFFER_SIZE);
				if (cnt == -1)
					break;
				aTo.write(data, 0, cnt);
			}
			aTo.flush();
		}
		
		static public void writeByteArrayTo(OutputStream out, byte[] array)
				throws Exception {
			ByteArrayInputStream in = new ByteArrayInputStream(array);
			copy(in, out);
		}
		
		/* reads the whole stream into memory and closes it */
		
		static public byte[] readToByteArray(InputStream aIn) throws Exception {
			
			// aIn is closed in finally, on success and on failure alike.
			ByteArrayOutputStream out = new ByteArrayOutputStream(COPY_BUFFER_SIZE);
			
			try {
				copy(aIn, out);
			} catch(Exception e) {
				throw e;
			} finally {
				closeNignoreException(aIn);
			}
			
			return out.toByteArray();
		}
	}

	public static class MHString {

		/**
		 * "a/b/c.txt" gives "c.txt"; a trailing separator, as in "a/b/", gives "".
		 */
		public static String lastPathComponent(String aPath) {
			String s = null;
			int n = aPath.lastIndexOf(File.separator);
			if (n != -1)
				s = aPath.substring(n + 1);
			else
				s = aPath;
			return s;
		}

		public static String lastPathName(String aPath) {
			String s = MHString.lastPathComponent(aPath);
			// Only the last dot is cut: "a/b.tar.gz" gives "b.tar".
			int n = s.lastIndexOf('.');
			if (n != -1)
				s = s.substring(0, n);
			return s;
		}

		public static String stringByDeletingPathExtension(String aPath) {

			// Searches the whole path, so "dir.d/file" gives "dir". pathExtension likewise gives
			// null with no dot, and "" for "x.".
			int n = aPath.lastIndexOf('.');
			return (n != -1) ? aPath.substring(0, n) : aPath;
		}

		public static String pathExtension(String aPath) {

			int n = aPath.lastIndexOf('.');
			return (n != -1) ? aPath.substring(n + 1) : null;
		}

		public static String stringByAppendingPathComponent(String aPath,
				String aComponent) {
			// "a" or "a/" with "b" both give "a/b"; an empty aPath gives "/b".
			if (aPath.endsWith(File.separator))
				return aPath + aComponent;
			else
				return aPath + File.separator + aComponent;
		}

		public static boolean writeStringToFile(String aStr, String aFilename) {

			// The file is overwritten, not appended to. True only when the write finished; any
			// error is logged and reported as false.
			boolean b = false;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(aFilename);
				MHStream.appendStringTo(aStr, out);
				b = true;
			} catch (Exception e) {
				MHLog
                .i(MHString.class.getSimpleName(),
                        e.getLocalizedMessage());
			} finally {
				closeNignoreException(out);
			}
			return b;
		}

		public static String readStringFromFile(String aFilename) {
			// Null when the file cannot be opened or read; content is decoded as UTF-8.
			String s = null;
			FileInputStream in = null;
			try {
				in = new FileInputStream(aFilename);
				s = MHStream.stringFrom(in);
			} catch (Exception e) {
				MHLog.i(MHString.class.getSimpleName(),
                        e.getLocalizedMessage());
			} finally {
				closeNignoreException(in);
			}
			return s;
		}

		static public MHRange rangeOfString(String str, String subStr,
				MHRange range) {

			// A range limits the search to [location, location + length), and the result is
			// shifted back to whole-string positions: "c" in "abcabc" within (3,3) is found at 2
			// in "abc", giving 5. A range past the string's end throws
			// StringIndexOutOfBoundsException.
			String s = range != null ? str.substring(range.location,
					range.location + range.length) : str;
			MHRange r = new MHRange();
			r.location = s.indexOf(subStr);
			if (r.location != -1) {
				r.length = subStr.length();
				if (range != null)
					r.location += range.location;
			}
			return r;
		}

		static public MHRange rangeOfRegex(String str, Pattern regex,
				MHRange range) {

			String s;
			if (range != null)
				s = str.substring(range.location, range.location + range.length);
			else
				s = str;
			Matcher m = regex.matcher(s);
			MHRange r = new MHRange();

			// Takes the first match: "b+" in "abbc" gives location 1, length 2.
			if (m.find()) {
				r.location = m.start();
				r.length = m.end() - r.location;
				if (range != null)
					r.location += range.location;
			} else {
				r.location = -1;
			}
			return r;
		}

		static public MHRange rangeOfRegexBackwards(String str, Pattern regex,
				MHRange range) {

			String s;
			if (range != null) {
				s = str.substring(range.location, range.location + range.length);
			} else {
				s = str;
			}

			// Matches are found left to right without overlap, so the last one scanned may not be
			// the rightmost possible: "aa" in "aaa" matches only at 0, giving location 0, not 1.
			Matcher m = regex.matcher(s);
			MHRange r = new MHRange();
			r.location = -1;
			int start = 0;

			// keep the last match in the string; find() goes on past an empty match
			for (; m.find();) {
				r.location = m.start();
				start = m.end();
			}
			if (r.location != -1) {
				r.length = start - r.location;
			}
			if (range != null && r.location != -1)
				r.location += range.location;
			return r;
		}
	}

	/**
	 * Starts STOPPED; start clears STOPPED and CANCEL and wakes one waiter. A controller calls
	 * sendCancelNWait, and the worker, polling stopNotifySent, marks itself stopped and notifies.
	 * Because the check in waitIfnotStopped and the wait happen under the same monitor as
	 * stopNnotify, a stop cannot fall between them unseen.
	 */
	public static class MHThreadCtrlFlag extends MHFlag {
		/**
		 * CANCEL is 1, STOPPED is 2 and WAIT is 4, all inside MHFlag's visible 24 bits.
		 */
		private int CANCEL = (1 << 0);
		private int STOPPED = (1 << 1);

		private int WAIT = (1 << 2);

		// Made with the flag, so threads that lock it first share one lock.
		ReentrantLock iLock = new ReentrantLock();

		MHCancellable iMHCancellable = null;

		public MHThreadCtrlFlag() {
			iFlag = STOPPED;
		}

		public void lock() {
			if (iLock == null)
				iLock = new ReentrantLock();
			iLock.lock();
		}

		public void unlock() {
			if (iLock != null)
				iLock.unlock();
		}

		/**
		 * Returns 0 when the lock was taken and 1 when another thread holds it. The same thread
		 * must later call unlock, or ReentrantLock throws IllegalMonitorStateException.
		 */
		public int tryLock() {
			if (iLock == null)
				iLock = new ReentrantLock();
			return iLock.tryLock() ? 0 : 1;
		}

		public void setWaitBit() {
			setBits(WAIT);
		}

		/**
		 * True while stopped or while a cancel is pending.
		 */
		public boolean wouldNeedRestart() {
			return atLeastOneBit(STOPPED | CANCEL);
		}

		synchronized public void start() {
			clearBits(STOPPED | CANCEL);
			notify();
		}

		/**
		 * Sets the bit without notify, so a thread blocked in sleepIfNothing2do stays blocked; the
		 * registered cancellable is told as well.
		 */
		public void cancel() {
			setBits(CANCEL);
			if (iMHCancellable != null) {
				iMHCancellable.setCancelFlag();
			}
		}

		public boolean cancelled() {
			return checkBits(CANCEL);
		}

		public void stop() {
			setBits(STOPPED);
		}

		public boolean stopped() {
			return checkBits(STOPPED);
		}

		synchronized public void stopNnotify() {
			stop();
			notify();
		}

		public void sendCancelNWait() {
			cancel();
			// Waits once with no time limit and does not recheck stopped, so any notify on this
			// flag, including one from start or wakeup, also ends the wait.
			waitIfnotStopped();
		}

		synchronized public void waitIfnotStopped() {
			if (!stopped()) {
				waitNignoreException(this, -1);
			}
		}

		/**
		 * Worker-side polling point: on a pending cancel it marks the flag stopped, wakes one
		 * waiter and returns true.
		 */
		public boolean stopNotifySent() {
			boolean r = false;
			if (cancelled()) {
				stopNnotify();
				r = true;
			}
			return r;
		}

		/**
		 * A zero millisecs waits until notified; an interrupt is swallowed.
		 */
		synchronized public void waitFor(final long millisecs) {
			try {
				wait(millisecs);
			} catch (InterruptedException e) {
			}
		}

		synchronized public void sleepIfNothing2do() throws InterruptedException {
			// setBits runs on every call, whether or not wait ran. The first call with WAIT clear
			// sets it and returns; the next call waits. wakeup clears WAIT, so a wakeup sent while
			// the worker is busy lets the next call pass once instead of being lost.
			if (checkBits(WAIT))
				wait();
				setBits(WAIT);
		}

		synchronized public void wakeup() {
			clearBits(WAIT);
			notify();
		}

		public void setCancellable(MHCancellable aMHCancellable) {
			iMHCancellable = aMHCancellable;
		}
	}

	/**
	 * A single process-wide slot: set throws InvalidParameterException while it holds an object,
	 * so consumers must call clear. get does not empty the slot; on a type mismatch it logs and
	 * returns null, and the object stays stored.
	 */
	public static class MHTransientStore {
		static private Object iTransientStore = null;

		static public synchronized void set(final Object o) throws Exception {
            if (iTransientStore != null)
				throw new InvalidParameterException("iTransientStore != null");
			iTransientStore = o;
		}

		static public synchronized Object get(final Class<?> aCls) {
			Object o;
			if (iTransientStore == null || aCls.isInstance(iTransientStore)) {
				o = iTransientStore;
			} else {
				Log.i(MHTransientStore.class.getSimpleName() + ".get()",
						"Expected:" + aCls.getSimpleName() + ",stored:"
								+ iTransientStore.getClass().getSimpleName());
				o = null;
			}
			return o;
		}

		static public synchronized void clear() {
			iTransientStore = null;
		}
	}

	public static class MHUrl {
		private Uri iUri = null;

		private MHUrl(String s) {
			iUri = Uri.parse(s);
		}

		private MHUrl(String s1, String s2, String s3) {
			iUri = Uri.fromParts(s1, s2, s3);
		}

		public String getPath() {
			return iUri.getPath();
		}

		public String getFragment() {
			return iUri.getFragment();
		}

		@Override
		public String toString() {
			return iUri.toString();
		}

		public String unescape() {
			// Decodes percent escapes across the whole string, so an escaped "?" or "&" becomes a
			// real separator for parsePhpParamsTo.
			return Uri.decode(iUri.toString());
		}

		/*
		 * Parses REST URL with parameters Returns string URL before parameters
		 * and params in MAP supplied
		 */

		public String parsePhpParamsTo(Map<String, String> aParamsOut) {

			String s = null;

			String s1 = unescape();

			// The pattern needs only word characters between a slash and "?". For
			// "/api/get?a=1&b=2", n points at the slash before "get", the split gives "get" and
			// "a=1&b=2", a maps to 1, b maps to 2, and "get" is returned. A dotted name such as
			// "get.php?" does not match, and a second "?" gives three parts; both return null.
			MHRange range = MHString.rangeOfRegex(s1, Pattern
					.compile("/[0-9_a-zA-Z]+\\?"), null);
			final int n = range.location;

			if (n != -1) {
				String[] ar = s1.substring(n + 1).split("\\?");
				if (ar != null && ar.length == 2) {
					String[] parPairs = ar[1].split("&");
					if (parPairs != null && parPairs.length != 0) {
						for (String s2 : parPairs) {
							String[] p = s2.split("=");
							// Pairs that are not exactly key=value, such as "flag" or "a=b=c", are
							// skipped; a repeated key keeps its last value.
							if (p != null && p.length == 2 && aParamsOut != null)
								aParamsOut.put(p[0], p[1]);
						}
						s = ar[0];
					} else {

						s = ar[0];
					}
				}
			}
			return s;
		}

		static public MHUrl parse(String s) {
			return new MHUrl(s);
		}

		static public MHUrl fromParts(String s1, String s2, String s3) {
			return new MHUrl(s1, s2, s3);
		}

		static public boolean isFileUrl(String aUrl) {
			// Null-tolerant: null gives false.
			return aUrl != null && URLUtil.isFileUrl(aUrl);
		}

		static public String getPath(String aUrl) {

			return Uri.parse(aUrl).getPath();
		}

		static public String getFileUrlString(String aUrl) {

			final String f = "file://";
			return !aUrl.startsWith(f) ? f + aUrl : aUrl;
		}

		static public String stripSchema(String aUrl) {

			final String f = "://";
			int f_index = aUrl.indexOf(f);
			return f_index != -1 ? aUrl.substring(f_index + f.length()) : aUrl;
		}

		static public String unescape(String aUrl) {

			return Uri.decode(aUrl);
		}
	}
}
