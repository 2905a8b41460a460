/*
 * Resolves the AES key bytes for a book by trying, in turn, a one-entry cache, a key string saved
 * in the app preferences, a built-in key whose service id occurs in the book id, and finally a
 * download from the book server. Downloads go through loadBookKeyFromServer. On the UI thread it
 * hands the request to a KeyLoader on a new thread and blocks until that thread signals
 * completion. Downloaded keys are saved to preferences under the book id, so later lookups skip
 * the network. Instance fields hold the cache, and the download URL is a lazily set static.
 */
package net.pritenia.drcompanion.drm;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHWidget;

public class KeyChain {

	// built-in keys, matched by service id
	Vector<Key> iKeys = new Vector<Key>();
	// book id of the last key looked up
	String iLastServiceName = null;
	/**
	 * Key bytes matching iLastServiceName; null means no cached key, which is what hasCurrentKey
	 * reports.
	 */
	byte[] iLastKey = null;

	public KeyChain() {
		// The only built-in entry; getKeyFor picks it when the book id contains its service id as
		// a substring.
		iKeys.add(new Key(PDT_AES_BOOK_KEY, PDT_SERVICE_ID));
	}

	private static byte[] BNF60_AES_BOOK_KEY_PRIME = new byte[] { 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };

	private static final byte[] PDT_AES_BOOK_KEY = new byte[] { 0, 0, 0, 0 };
	private static final String PDT_SERVICE_ID = "pdt_revision";

	private static final byte[] _salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, };

	/**
	 * Preference name for a stored key; for book id "abc" it yields "abc_key".
	 */
	private static final String BOOKKEY_FORMAT_KEY = "%s_key";

	class Key {
		public byte[] iKey;
		public String iServiceId;

		public Key(byte[] key, String serviceId) {
			iKey = key;
			iServiceId = serviceId;
		}
	}

	private static String BOOKKEY_DOWNLOAD_URL = null;

	/**
	 * Runs one download on a worker thread; iID carries the book id in and carries the downloaded
	 * key, or null on failure, back out.
	 */
	private static class KeyLoader implements Runnable {
		private String iID;
		private MHUtils.MHThreadCtrlFlag iFlag = new MHUtils.MHThreadCtrlFlag();

		KeyLoader(String id) {
			iID = id;
			// Started in the constructor so the flag is already running when loadBookKeyFromServer
			// waits on it.
			iFlag.start();
			if (BOOKKEY_DOWNLOAD_URL == null) {
				BOOKKEY_DOWNLOAD_URL = MHConstants.BOOK_SERVER_URL
						+ "/books/encryption_key_for_book.plist?";
			}
		}

		@Override
		public void run() {
			try {
				// runs off the UI thread, so the download is done directly
				iID = loadBookKeyFromServer(iID);
			} catch (Exception ex) {
				iID = null;
				// Errors are not rethrown; the waiting caller only sees a null key, and the
				// message is shown through the UI thread handler.
				MHSystem.UIThreadMessageHandler.showText(ex.getLocalizedMessage());
			}
			// Signals completion on both the success and failure paths, releasing the caller
			// blocked in loadBookKeyFromServer.
			iFlag.stopNnotify();
		}
	}

	private byte[] getStoredKeyFor(String aServiceID, String aBookID)
			throws UnsupportedEncodingException {
		MHSystem.MHPreferences preferences = MHSystem.MHPreferences.create();
		String bookkey = preferences.getString(String.format(
				BOOKKEY_FORMAT_KEY, aBookID));
		preferences.destroy();

		byte[] key = null;
		// Strings shorter than four characters count as no key; a usable one is returned as its
		// UTF-8 bytes.
		if (bookkey != null && bookkey.length() >= 4)
			key = bookkey.getBytes("utf-8");
		return key;
	}

	/**
	 * Returns the key text from the server; off the UI thread exceptions propagate, while on the
	 * UI thread they become a null result.
	 */
	public static String loadBookKeyFromServer(String aBookID) throws Exception {
		String bookkey = null;
		if (MHSystem.UIThreadMessageHandler.isUIThread()) {
			// start a new thread and wait for completion
			KeyLoader tl = new KeyLoader(aBookID);
			new Thread(tl).start();
			// Blocks the calling thread until the worker calls stopNnotify.
			tl.iFlag.waitIfnotStopped();
			bookkey = tl.iID;
		} else {
			// use an internet connection directly
			if (BOOKKEY_DOWNLOAD_URL == null) {
				BOOKKEY_DOWNLOAD_URL = MHConstants.BOOK_SERVER_URL
						+ "/books/encryption_key_for_book.plist?";
			}
			String bookID = MHUrlBuilder.getLongBookId(aBookID);
			// The query sends the long form of the book id and the institutional token as
			// receiptData.
			String url = String.format("%sbookID=%s&receiptData=%s",
					BOOKKEY_DOWNLOAD_URL, bookID,
					MHUserAuthentication.Institutional.secretToken());

			bookkey = MHHttpClient.downloadString(MHHttpClient.openGET(url));
		}
		return bookkey;
	}

	public static void removeKeyFor(String aServiceID, String aBookID) {
		MHSystem.MHPreferences preferences = MHSystem.MHPreferences.create();
		Object e = preferences.openEdit();
		// Removes only the "<bookID>_key" entry; the service id plays no part in the preference
		// name.
		preferences.remove(e, String.format(BOOKKEY_FORMAT_KEY, aBookID));
		preferences.closeEdit(e);
		preferences.destroy();
	}

	public static void storeKeyFor(String aServiceID, String aBookID,
			String aKey) {
		MHSystem.MHPreferences preferences = MHSystem.MHPreferences.create();
		Object e = preferences.openEdit();
		preferences.putString(e, String.format(BOOKKEY_FORMAT_KEY, aBookID),
				aKey);
		preferences.closeEdit(e);
		preferences.destroy();
	}

	// returns true if the key is still missing after the download attempt
	public static boolean downloadBookKeyIfNecessary(String aBookID) {
		boolean necessary = false;
		MHSystem.MHPreferences preferences = MHSystem.MHPreferences.create();
	    String sbookkey = String.format(BOOKKEY_FORMAT_KEY, aBookID);
		String bookkey = preferences.getString(sbookkey);
		preferences.destroy();
		// Same four-character threshold as getStoredKeyFor; any download error is swallowed, and
		// the result is judged by the check below.
		if (bookkey == null || bookkey.length() < 4) {
			// try downloading, unless error
			try {
				bookkey = loadBookKeyFromServer(aBookID);
				KeyChain.storeKeyFor(null, aBookID, bookkey);
			} catch (Exception e) {
			}
		}
		if (bookkey == null || bookkey.length() < 4) {
			necessary = true;
		}
		return necessary;
	}

	public byte[] getKeyFor(String aServiceID, String aBookID) throws Exception {
		byte[] bookkey;
		// see if it has the last one
		if (iLastServiceName != null && aBookID.equals(iLastServiceName)) {
			bookkey = iLastKey;
		} else {
			// see if it is in the internal preferences
			iLastKey = getStoredKeyFor(aServiceID, aBookID);
			if (iLastKey == null) {
				// search for key for this service id
				for (Key key : iKeys) {
					// Substring match: a book id such as "x_pdt_revision_1" picks the built-in
					// key.
					if (aBookID.indexOf(key.iServiceId) >= 0) {
						iLastServiceName = aBookID;
						iLastKey = key.iKey;
						return key.iKey;
					}
				}
				// not found in the prime list, need to re-download
				iLastKey = null;
				iLastServiceName = null;
				// visually note that you are waiting
				if (MHSystem.UIThreadMessageHandler.isUIThread()) {
					MHWidget.MHBubble.showText(MHSystem.MHResources.BOOK_DOWNLOADING_KEY);
				}
				// Exceptions from the download reach the caller; a reply under four characters
				// leaves iLastKey null, so null is returned.
				String downloaded = loadBookKeyFromServer(aBookID);
				if (downloaded != null && downloaded.length() >= 4) {
					storeKeyFor(null, aBookID, downloaded);
					iLastKey = downloaded.getBytes("utf-8");
					iLastServiceName = aBookID;
				}
				return iLastKey;
			}
			iLastServiceName = aBookID;
			bookkey = iLastKey;
		}
		return bookkey;
	}

	/**
	 * Combines the prime and salt tables byte by byte with XOR; the result depends only on those
	 * two static tables, not on the arguments.
	 */
	public byte[] getKeyForFromPrime(String aServiceID, String aKeyPrime) {
		byte[] primeKey = BNF60_AES_BOOK_KEY_PRIME;
		byte[] salt = _salt;
		byte[] obfcKey = new byte[primeKey.length];
		for (int i = 0; i < obfcKey.length; ++i)
			obfcKey[i] = (byte) (primeKey[i] ^ salt[i]);
		return obfcKey;
	}

	public final boolean hasCurrentKey() {
		return (iLastKey != null);
	}

	/**
	 * Clears the cache so the next getKeyFor reads preferences or the network again.
	 */
	public void reset() {
		iLastKey = null;
		iLastServiceName = null;
	}

}
