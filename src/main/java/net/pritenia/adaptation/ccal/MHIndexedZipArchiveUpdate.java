package net.pritenia.adaptation.ccal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * Merges downloaded update bundles into a book's zip. A bundle (<bookID>.uNN) is a zip of the
 * book's changed and new entries, named as in the book's zip; its entry DELETED_LIST, if any,
 * lists the entries it removes, one a line. The bundles come newest first, and the newest
 * version of an entry wins. The merged zip is written beside the book's zip; the callback swaps
 * it in. Each changed or removed entry's unpacked file is removed through the callback, so that
 * it is unpacked anew.
 */
public class MHIndexedZipArchiveUpdate {
	public static final String DELETED_LIST = "deletedFiles";
	private static final String TAG = "MHIndexedZipArchiveUpdate";

	public interface MHZipUpdateCallbackIntf {
		String longBookId();
		void updateLock();
		void updateUnlock();
		MHUtils.MHError update(ZipUpdateBookmark aBookmark, String aRelPath, boolean aRemoveFile);
		MHUtils.MHError update(ZipUpdateBookmark aBookmark, String aRelTmpZipPath, Date aETag, String aDeletedFiles);
	}

	/**
	 * Where an update stands: stage 2 while merging, 3 once the merged zip is written; the
	 * timestamp (seconds) becomes the merged zip's time.
	 */
	public static class ZipUpdateBookmark {
		public int iStage;
		public long iCurrentTimestamp;
		public MHUtils.MHThreadCtrlFlag iThreadCtrlFlag;
		public MHZipUpdateCallbackIntf iMHZipUpdateCallback;
		public String iLastHttpRequestTimeInSec;
		public String iLastFile;
		public String iLastEntry;
		public String iDeletedFiles;
		public MHUtils.MHError iErr;
	}

	public static void updateFromZips(MHZipArchive aBook, Vector<String> aBundleNames, String aDirPath,
			ZipUpdateBookmark aBookmark) {
		MHZipUpdateCallbackIntf callback = aBookmark.iMHZipUpdateCallback;
		File tmp = new File(aBook.getFileName() + ".tmp");
		tmp.delete();
		Set<String> written = new HashSet<String>();
		Set<String> deleted = new HashSet<String>();
		StringBuilder deletedList = new StringBuilder();
		aBookmark.iStage = 2;
		callback.updateLock();
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(tmp));
			for (String name : aBundleNames) {
				aBookmark.iLastFile = name;
				ZipFile bundle = new ZipFile(aDirPath + name);
				try {
					Set<String> bundleDeletes = new HashSet<String>();
					ZipEntry list = bundle.getEntry(DELETED_LIST);
					if (list != null)
						for (String line : MHUtils.MHStream.stringFrom(bundle.getInputStream(list)).split("\n"))
							if (line.trim().length() > 0)
								bundleDeletes.add(line.trim());
					copyEntries(bundle, out, written, deleted, aBookmark);
					for (String d : bundleDeletes)
						if (!written.contains(d) && deleted.add(d))
							deletedList.append(deletedList.length() == 0 ? "" : "\n").append(d);
				} finally {
					bundle.close();
				}
			}
			ZipFile book = new ZipFile(aBook.getFileName());
			try {
				Set<String> changed = new HashSet<String>(written);
				copyEntries(book, out, written, deleted, aBookmark);
				for (String e : changed)
					callback.update(aBookmark, MHUrlBuilder.applicationDocumentsDirectory() + e, true);
				for (String e : deleted)
					callback.update(aBookmark, MHUrlBuilder.applicationDocumentsDirectory() + e, true);
			} finally {
				book.close();
			}
			out.close();
			out = null;
		} catch (Exception e) {
			boolean cancelled = aBookmark.iThreadCtrlFlag != null && aBookmark.iThreadCtrlFlag.cancelled();
			aBookmark.iErr = cancelled ? MHUtils.MHError.get(TAG, 1, "Update cancelled")
					: MHUtils.MHError.get(TAG, 256, "Could not merge the update: " + e.getLocalizedMessage());
		} finally {
			MHUtils.closeNignoreException(out);
			callback.updateUnlock();
		}
		if (aBookmark.iErr != null) {
			tmp.delete();
			return;
		}
		aBookmark.iStage = 3;
		Date eTag = aBookmark.iCurrentTimestamp > 0 ? new Date(aBookmark.iCurrentTimestamp * 1000) : null;
		aBookmark.iErr = callback.update(aBookmark, tmp.getPath(), eTag, deletedList.length() == 0 ? null : deletedList.toString());
	}

	private static void copyEntries(ZipFile aFrom, ZipOutputStream aOut, Set<String> aWritten, Set<String> aDeleted,
			ZipUpdateBookmark aBookmark) throws Exception {
		for (Enumeration<? extends ZipEntry> en = aFrom.entries(); en.hasMoreElements();) {
			if (aBookmark.iThreadCtrlFlag != null && aBookmark.iThreadCtrlFlag.cancelled())
				throw new InterruptedException("cancelled");
			ZipEntry e = en.nextElement();
			String name = e.getName();
			if (name.equals(DELETED_LIST) || aWritten.contains(name) || aDeleted.contains(name))
				continue;
			aBookmark.iLastEntry = name;
			ZipEntry copy = new ZipEntry(name);
			copy.setTime(e.getTime());
			aOut.putNextEntry(copy);
			InputStream in = aFrom.getInputStream(e);
			try {
				MHUtils.MHStream.copy(in, aOut);
			} finally {
				in.close();
			}
			aOut.closeEntry();
			aWritten.add(name);
		}
	}
}
