package net.pritenia.drcompanion.drm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * Reads and writes the pages of encrypted books with the book's key from KeyChain, its only
 * owner: AES-128 in CBC mode, the key the first half of the key's SHA-256 digest, the file a
 * random 16-byte IV followed by the cipher text. Without a key nothing is decrypted.
 */
public class SecurityProvider {
	private static final String SERVICE_ID = "books";
	private static final int IV_LENGTH = 16;

	private final KeyChain iKeyChain = new KeyChain();

	public byte[] decryptFrom(String aPath, String aShortBookId) throws Exception {
		byte[] data = MHUtils.MHStream.readToByteArray(new FileInputStream(aPath));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, keyFor(aShortBookId), new IvParameterSpec(data, 0, IV_LENGTH));
		return c.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	public void encryptFromTo(byte[] aData, String aPath, String aShortBookId) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, keyFor(aShortBookId), new IvParameterSpec(iv));
		byte[] sealed = c.doFinal(aData);
		FileOutputStream out = new FileOutputStream(new File(aPath));
		try {
			out.write(iv);
			out.write(sealed);
		} finally {
			out.close();
		}
	}

	/**
	 * A page's text: a plain page (one that starts with <html>) as it is, an encrypted one
	 * decrypted and unzipped.
	 */
	public String readFrom(String aPath, String aShortBookId) throws Exception {
		byte[] data = MHUtils.MHStream.readToByteArray(new FileInputStream(aPath));
		if (new String(Arrays.copyOf(data, Math.min(10, data.length)), "UTF-8").indexOf("<html>") < 0) {
			data = decryptFrom(aPath, aShortBookId);
			if (MHZipArchive.isGZipped(data))
				data = MHZipArchive.unGZip(data);
		}
		return new String(data, "UTF-8");
	}

	public boolean hasCurrentKey() {
		return iKeyChain.hasCurrentKey();
	}

	public void reset() {
		iKeyChain.reset();
	}

	private SecretKeySpec keyFor(String aShortBookId) throws Exception {
		byte[] key = iKeyChain.getKeyFor(SERVICE_ID, aShortBookId);
		if (key == null)
			throw new GeneralSecurityException("No key for " + aShortBookId);
		return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16), "AES");
	}
}
