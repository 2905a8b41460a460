/*
 * Holds the file behind a file part, checked on construction to be a readable regular file; its
 * name, length and fresh input streams come from it.
 */
package net.pritenia.adaptation.ccal.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The file behind a file part; it must exist and be readable.
 */
public class MHFilePartSource {
	private final File iFile;

	public MHFilePartSource(File aFile) throws FileNotFoundException {
		// A folder, a missing path or an unreadable file throws FileNotFoundException here.
		if (!aFile.isFile() || !aFile.canRead())
			throw new FileNotFoundException(aFile.getPath());
		iFile = aFile;
	}

	public String getFileName() {
		return iFile.getName();
	}

	public long getLength() {
		return iFile.length();
	}

	public InputStream createInputStream() throws FileNotFoundException {
		return new FileInputStream(iFile);
	}
}
