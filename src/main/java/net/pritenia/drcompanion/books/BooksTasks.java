package net.pritenia.drcompanion.books;

import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * The app's side of the background service: it binds the service, registers the workers for
 * unpacking, the books list and the notes index, and starts the unpacking, whose end lets the
 * splash go on, and, with several books, the notes index.
 */
public class BooksTasks implements MHServiceBinder.MHConnection.MHServiceBinderIntf {
	public static BooksTasks iBooksTasks = null;

	private final MHServiceBinder.MHConnection iConnection = new MHServiceBinder.MHConnection();
	private MHServiceBinder iBinder = null;
	private boolean iBinding = false;

	private BooksTasks() {
	}

	public static void create() {
		iBooksTasks = new BooksTasks();
	}

	public static void destroy() {
		if (iBooksTasks != null && iBooksTasks.iBinding)
			iBooksTasks.iConnection.unbind();
		iBooksTasks = null;
	}

	/** null until the service is bound. */
	public MHServiceBinder getBinder() {
		return iBinder;
	}

	public void startBackground() {
		if (iBinder != null)
			bound(iBinder);
		else if (!iBinding)
			iBinding = iConnection.bind(MHBackgroundService.class, this);
	}

	@Override
	public void bound(MHServiceBinder aBinder) {
		iBinder = aBinder;
		if (aBinder == null)
			return;
		LocalBooks books = LocalBooks.iLocalBooks;
		if (aBinder.findRunIntf(MHSystem.MHResources.TASK_UNPACK) == null)
			books.registerUnpackWorkerWith(aBinder);
		if (aBinder.findRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST) == null)
			books.registerBookListWorkerWith(aBinder, null);
		if (aBinder.findRunIntf(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD) == null)
			books.registerAnnotationsWorkerWith(aBinder);
		MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_UNPACK);
		// the notes index serves every book; the reader starts it itself only for a single book
		if (!books.singleBookOnly())
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD);
	}

	@Override
	public void unbound(Class<?> aClass) {
		iBinder = null;
		iBinding = false;
	}
}
