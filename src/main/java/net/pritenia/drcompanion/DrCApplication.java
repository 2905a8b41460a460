package net.pritenia.drcompanion;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHApplication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHSplash;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks;

/**
 * The app inside MHApplication: it reads the customisation, creates the local and remote
 * books and starts the background work that unpacks the books.
 */
public class DrCApplication implements MHApplication.Intf {
	/** MHSplash.STARTED while a fresh start waits for the books; SHOW_USERID_REGISTRATION once asked for. */
	public static int iStarted = 0;

	private DrCApplication() {
	}

	/** True once after the splash asked for the e-mail registration. */
	public static boolean showUserIdRegistration() {
		boolean show = (iStarted & MHSplash.SHOW_USERID_REGISTRATION) != 0;
		iStarted &= ~MHSplash.SHOW_USERID_REGISTRATION;
		return show;
	}

	@Override
	public void create() throws Exception {
		MHCustomisation.create();
		iStarted |= MHSplash.STARTED;
		LocalBooks.create(null);
		RemoteBooks.create();
		BooksTasks.create();
		if (!MHSystem.hasStorageChanged())
			BooksTasks.iBooksTasks.startBackground();
	}

	@Override
	public void lowMemory() {
		if (MHArchive.iArchive != null)
			MHArchive.iArchive.freeAllExceptCurrent();
	}

	@Override
	public void terminate() {
		if (MHUserAuthentication.UserAuthentication() != null)
			MHUserAuthentication.UserAuthentication().destroy();
		BooksTasks.destroy();
		RemoteBooks.destroy();
		LocalBooks.destroy();
		MHCustomisation.destroy();
		iStarted = 0;
	}
}
