package net.pritenia.drcompanion.books;

import java.io.File;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewController;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * Pages stay in the book's archive until they are opened: this unpacks the page of a URL into
 * the book's folder. False while the books are still unpacking or the archive is locked, or
 * when the page is not in the book (the screen is then told: MSG_SHOW_NOT_FOUND).
 */
public class BooksArchive {

	public boolean unpackToDisk(MHUrlBuilder aUrlBuilder, String aUrl, MHViewController aParent) {
		String entry = aUrlBuilder.getZipEntryFromUrl(aUrl);
		String root = MHUrlBuilder.getUnpackDirFor(aUrlBuilder.isCurrentBookID);
		if (new File(root + entry).exists())
			return true;
		if (!LocalBooks.iLocalBooks.doneUnpacking())
			return false;
		MHArchive archive = MHArchive.getArchiveForBookId(aUrlBuilder.isCurrentBookID);
		if (archive == null)
			return false;
		try {
			archive.unzipFileTo(entry, root);
			return true;
		} catch (android.content.res.Resources.NotFoundException e) {
			if (aParent != null)
				aParent.send(MHSystem.MSG_SHOW_NOT_FOUND);
		} catch (Exception e) {
			MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
		}
		return false;
	}
}
