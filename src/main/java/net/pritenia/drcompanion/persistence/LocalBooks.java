/*
 * Keeps track of the books stored on the device. It finds book zip files in the download folder,
 * unpacks a book's html into its unpack folder, patches its CSS and scripts, opens its archive and
 * search database, and deletes a book with all its data. A single LocalBooks instance, held in
 * iLocalBooks, owns the state the methods share: the iFlag bit set, the current book ID in
 * iUrlBuilder, the BooksSql handle and the scanned iBooksList. Work runs off the UI thread in
 * OpenTask, RepairTask and the BooksList and BundleUnpack service tasks, which report back through
 * UIThreadMessageHandler messages or a callback handler. Opening and repairing are limited to one
 * task per book through iBookTasks, and threads that need an opened book block in
 * waitDoneUnpacking until signalDoneUnpacking sets DONE_UNPACKING.
 */
package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.drm.KeyChain;

/**
 * Registers the background workers, holds the mode flags chosen in the constructor and serves as
 * the singleton through iLocalBooks. The unchecked warnings come from casting the credentials
 * object to Map<String, Object>.
 */
@SuppressWarnings ( "unchecked" )
public class LocalBooks {

    // RepairTask sends REDRAW_BOOK_LIST to its callback once the repaired entry has been reloaded.
    public static final int     REDRAW_BOOK_LIST            = 578;
    public static final int     REFRESH_BOOK_LIST           = 577;

	public static final String  BOOK_IMAGE_CACHEEXT     = ".png";

    // SET_LIST carries iBooksList to the BooksList handler, and FINISHED is passed to that
    // worker's superclass as its done message.
    public static final int       SET_LIST                  = 569;
    public static final int       STARTED                   = 568;
    public static final int       FINISHED                  = 570;

    public static final String    TRANSACTION_RECEIPT       = "testingReceipt";
    public static final String    TRANSACTION_IDENTIFIER    = "testingIdentifier";

    public static final int         UPDATE_BOOK_STARTED                 = 580;
    public static final int         REFRESH_BOOK_ENTRY                  = 582;
    public static final int         UPDATE_BOOK_FINISHED                = 581;
    public static final int         PROCESS_DELETED_FILES               = 583;
    public static final String      UPDATE_BOOK_REMOVED_FILES_LIST_KEY  = "list";
    public static final String      UPDATE_BOOK_REMOVED_FILES_BOOKID_KEY= "id";

    // Inputs for checkCSSPatchFor. The first line of book.css that ends in five asterisks and a
    // slash is replaced by iCSSToInclude, which carries the @import of Minimal.css. Every Arial
    // font-family in the main-*.css files gets Minimal put in front of it.
    static final String iCSSToInclude           = "******/\n\t@import url('Minimal.css');\n";
    static final String iCSSFileFilterRegex     = "main-[a-z]+\\.css";
    static final String iToReplaceInBookRegex   = "\\*{5}/$";
    static final String iBookCSSFile            = "book.css";
    static final String iRequiredCSS            = "Minimal.css";
    static final String iRequiredCSSPathInAssets= "fonts/";
    static final String iFontFamilyToReplaceRegex="font-family:\\s+Arial";
    static final String iFontFamily             = "font-family:  Minimal, Arial";

    // Set by the constructor and cleared by destroy(). The nested entry class reaches the instance
    // state only through this field.
    public static LocalBooks             iLocalBooks = null;
    public static BooksManagement        iBooksManagement = null;

    private static final Boolean boolNO = false;
    private static final Boolean boolYES = true;

    // Bit masks kept in iFlag. The mode bits (SINGLE_BOOK_ONLY, RUNNING_MULTIBOOK,
    // RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS, RUNNING_PDRFREE) are set in the
    // constructor. The other bits track unpacking, launch state and running tasks while the app
    // runs.
    private static final int    SINGLE_BOOK_ONLY                                    = 0x1;
    private static final int    DONE_UNPACKING                                      = 0x2;
    private static final int    SPLASH_START_DONE_SENT                              = 0x4;
    private static final int    FIRST_LAUNCH                                        = 0x8;
    private static final int    HTML_ENCRYPTED                                      = 0x10;
    private static final int    OPEN_TASK_RUNNING                                   = 0x20;
    private static final int    RUNNING_MULTIBOOK                                   = 0x80;
    private static final int    RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS   = 0x100;
    private static final int    RUNNING_PDRFREE				                        = 0x200;
    private static final int    SWITCHED_BOOK		                                = 0x400;

    private static final int    SINGLE_BOOK_ONLY_UNPACKED                           = 0x40;

    // CLEAN_ALL's mask 0x18000 includes FORCE_UNPACK's bit 0x8000, so forceUnpack() also sets one
    // of CLEAN_ALL's bits.
    private static final int    CLEAN_ALL                                           = 0x18000;
    private static final int    FORCE_UNPACK                                        = 0x8000;

    // Indexes into cstmSchema. The allowCopy entry is built from boolNO and the allowSwipe entry
    // from boolYES, and readCstmSchemaFor reloads both from the book's cstm file.
    static final int    kBookAllowCopy      = 0;
    static final int    kBookAllowSwipe     = 1;
    static final int    kSchemaCount        = 1;

    static MHCustomisation.cstmValue[] cstmSchema = {new MHCustomisation.cstmValue(Boolean.class, boolNO, boolNO, "allowCopy"),new MHCustomisation.cstmValue(Boolean.class, boolYES, boolYES, "allowSwipe")};
    // Handed to readCstmSchemeFrom as an empty array of resource IDs.
    private static int       []cstmResourceIds = new int[0];

    // Filled by the BooksList worker with the visible entries only. getBooklistEntryFor searches
    // it under its own monitor.
    private Vector<Object>      iBooksList                  = new Vector<Object>();
    // The first asset book that findFixedBookInAssets finds with a bookID, or null when the assets
    // hold no such book.
    private MHMetadata.BookListEntry iFixedAssetBook            = null;

    // One bit set holds every mode and state bit. It is also the monitor for the unpacking
    // wait/notify pair and for reserving OPEN_TASK_RUNNING.
    MHUtils.MHFlag iFlag                                    = new MHUtils.MHFlag();

    // Holds isCurrentBookID, which names the open book and is null when none is open, and
    // isBookInResourcesID for a single book taken from the assets.
    private final MHUrlBuilder iUrlBuilder              = new MHUrlBuilder();

    protected BooksSql              iBooksSql               = null;

    // Maps a short book ID to its entry for each OpenTask or RepairTask in flight. runBookTask
    // adds a key only when it is absent, and each task removes it in its finally block, so a book
    // never has two such tasks at once.
    HashMap<String, MHMetadata.BookListEntry>    iBookTasks                  = new HashMap<String, MHMetadata.BookListEntry>();

    private BooksBckgrWorker     iBooksWorker            = new BooksBckgrWorker();

    // A book list entry backed by files on disk. Its state comes from the book's info.plist, its
    // zip in the download folder and the mode flags of the LocalBooks singleton, which must exist
    // before these methods are called.
    public static class BookListEntry extends MHMetadata.BookListEntry {
		public static final String	infoPlist = "info.plist";

		/**
		 * Joins the book names one per CRLF-separated line, using nameLong or else the short ID.
		 * The length check comes before each append, so the text can pass 96 characters: with
		 * three 60-character names, the first gives 60, the second is still added (122), and the
		 * third only turns on the trailing ellipsis line. With aStartTask, every listed book is
		 * removed, the current one after closing it and sending UI message 106, and the books list
		 * task is restarted. An empty list gives null.
		 */
		public static String buildStringFromExpiredOrNotBoughtBooks(Vector<MHMetadata.BookListEntry> aBooksList, boolean aStartTask) {
            String lvString     = "";
            boolean lvDoEllips  = false;

            for (MHMetadata.BookListEntry lvEntry: aBooksList)
                if (lvString.length() < 96)
                    lvString +=
                        String.format("%s%s", (lvString.length() > 0) ? "\r\n" : "", (lvEntry.nameLong != null)
                                                                        ? lvEntry.nameLong : lvEntry.shortBookId());
                else if (!lvDoEllips) lvDoEllips = true;
            if (lvDoEllips) lvString += "\r\n...";
            if (aStartTask) {
                for (MHMetadata.BookListEntry lvEntry: aBooksList) {
                    if (lvEntry.isCurrentBook()) {
                        iLocalBooks.closeCurrentBook();
                        MHSystem.UIThreadMessageHandler.sendEmptyMessage(106);
                    }
                    lvEntry.remove();
                }
                MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
            }
            return (lvString.length() > 0) ? lvString : null;
        }
		/**
		 * Path of info.plist inside the book's unpacked folder.
		 */
		public static String getInfoFullFilename(String aShortBookId) {
            return MHUrlBuilder.getFolderPathFor(aShortBookId) + infoPlist;
        }

        public BookListEntry() {
        }

        public BookListEntry(String aBookId) {
            super(aBookId);
        }

        public BookListEntry(String aShortBookId, Map<String, Object> aInfoDictionary) {
            super(aShortBookId, aInfoDictionary);
        }

		/**
		 * True when the book's zip file is in the download folder, whether or not it has been
		 * unpacked.
		 */
		@Override
        public boolean existsLocally() {
            return LocalBooks.bookExists(shortBookId());
        }

        /**
         * Parses info.plist from the unpacked folder on each call. Any read or parse failure is
         * swallowed and gives null.
         */
        @Override
        public Map<String, Object> getInfoDictionary() {
            Map<String, Object> lvPlistDictionary   = null;
            String lvFullFileName                   = getInfoFullFilename(shortBookId());
            try {
                lvPlistDictionary = MHXml.plist2MapFromFile(lvFullFileName);
            } catch (Exception ex) {
            }
            return lvPlistDictionary;
        }

		@Override
        public boolean isAlreadyBought() {
            // Depends only on the app mode: true when getAuthenticationType() returns 0, for every
            // entry alike.
            return (iLocalBooks.getAuthenticationType() == 0) ;
        }

		@Override
        public boolean isCurrentBook() {
            return iLocalBooks.isCurrentBook(this);
        }

		@Override
        public boolean isInFixedListInAssets() {
            // Delegates with bookID to isBookInFixedListInAssets, which compares it with the fixed
            // asset book.
            return iLocalBooks.isBookInFixedListInAssets(this.bookID);
        }

		/**
		 * Because && binds tighter than ||, this is true in two cases. Either the short ID equals
		 * the single asset book's ID, or the book is the fixed asset book and
		 * bookInFixedListInAssetsNeeds2bePaid4() is false, which is what LocalBooks' own method
		 * returns.
		 */
		@Override
        public boolean isInFixedListInAssets4Free() {
            String lvIsBookInResourcesID = iLocalBooks.iUrlBuilder.isBookInResourcesID;
			return (((lvIsBookInResourcesID != null) && (lvIsBookInResourcesID.equals(shortBookId()))) || isInFixedListInAssets() && !iLocalBooks.bookInFixedListInAssetsNeeds2bePaid4());
        }

		/**
		 * Free fixed asset books count as subscribed without looking at credentials. Otherwise the
		 * credentials' books object must be a Map and isSubscribedForIn decides from it; a missing
		 * or non-map object gives false.
		 */
		@Override
        public boolean isSubscribedFor() {
            if (isInFixedListInAssets4Free()) return true;
            else {
                boolean lvSubscribed    = false;
                Object lvObjectProps      = MHUserAuthentication.getBooksObjectFromCredentials();
                if (lvObjectProps != null && Map.class.isInstance(lvObjectProps)) {
                    Map<String, Object> lvProps    = (Map<String, Object>)lvObjectProps;
                    lvSubscribed                  = super.isSubscribedForIn(lvProps);
                }
                return (lvSubscribed);
            }
        }

		/**
		 * Asks BooksUpdate for the updated entry with this bookID. If it returns a different
		 * object, the two flag lines copy that entry's NEW_REVISION_AVAILABLE bit: the bit is
		 * first set, then ANDed with the other entry's bit OR'd with all other bits, so it ends up
		 * cleared when the other entry lacks it and the remaining flag bits stay. iNewBookID is
		 * copied too. With null or this same object, the current flag is kept.
		 */
		@Override
        public boolean newRevisionAvailable() {
            MHMetadata.BookListEntry lvNewEntry = BooksUpdate.retainUpdatedBookEntryFor(this.bookID);
            if (lvNewEntry != null && lvNewEntry != this) {
                this.iFlags|= NEW_REVISION_AVAILABLE;
                this.iFlags&= (lvNewEntry.iFlags & NEW_REVISION_AVAILABLE) | ~NEW_REVISION_AVAILABLE;
                this.iNewBookID = lvNewEntry.iNewBookID;
            }
            return ((this.iFlags & NEW_REVISION_AVAILABLE) != 0);
        }

		/**
		 * Deletes the zip, unpacked data and related storage through removeBook, then any partial
		 * download file.
		 */
		@Override
        public void remove() {
            iLocalBooks.removeBook(shortBookId());
            removePartialDownloadFor(shortBookId());
        }
    }

    /* --------------------------- Inner classes ---------------------------------*/

    protected static class MainCSSFilter implements FilenameFilter {

		/**
		 * Accepts names such as main-normal.css or main-large.css: main- followed by lowercase
		 * letters only, so a name with digits or another hyphen after main- is rejected.
		 */
		public boolean accept(File aFile, String aFileName) {
            return aFileName.matches(iCSSFileFilterRegex);
        }
    }

    // Opens one book off the UI thread for runBookTask. Waiters in waitDoneUnpacking are released
    // on both success and failure. The finally block frees both OPEN_TASK_RUNNING and the book's
    // iBookTasks slot, so the next open can start.
    class OpenTask extends Thread {
        MHMetadata.BookListEntry iBookEntry;
        int                     iSignalDone;
        Object                 iData;

        OpenTask(MHMetadata.BookListEntry aBookEntry, int aSignalDone, Object aData) {
            iBookEntry  = aBookEntry;
            iSignalDone = aSignalDone;
            iData       = aData;
        }

        @Override
        public void run() {
            try {
                // open returns true when the archive was not yet opened, and only then is the
                // finished-unpacking text shown.
                boolean lvFirstRun = open(iBookEntry.shortBookId(), iSignalDone, iData);
                signalDoneUnpacking();
                if (lvFirstRun) MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_UNPACK_FINISHED);
            }
            catch (Exception lvEx) {
                // Leaves no half-open book: the archive and search database are dropped and the
                // current ID is cleared.
                closeCurrentBook();
                // Waiters for the unpacking go on, and find no book.
                signalDoneUnpacking();
                MHSystem.UIThreadMessageHandler.showText("Open Error :" + lvEx.getClass().getSimpleName() + ":" + lvEx.getLocalizedMessage());
            }
            finally {
                iFlag.clearBits(OPEN_TASK_RUNNING);
                synchronized (iBookTasks) { iBookTasks.remove(iBookEntry.shortBookId()); }
            }
        }
    }

    // Unpacks a book again from its zip. Any update worker for the book is aborted, its unpacked
    // folder is deleted and install runs again.
    class RepairTask extends Thread {
        MHMetadata.BookListEntry      iBookEntry;
        MHSystem.MHHandler       iCallback;

        RepairTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback) {
            iBookEntry  = aBookEntry;
            iCallback   = aCallback;
        }

        public void run() {
            // REPAIR_ATTEMPT_REQUEST is set only for the duration of the repair and is cleared in
            // finally.
            iBookEntry.iFlags |= MHMetadata.BookListEntry.REPAIR_ATTEMPT_REQUEST;
            BooksUpdate.abortWorkerFor(iBookEntry.bookID, true);
            String lvBookId = iBookEntry.shortBookId();
            boolean lvFailed = false;
            try {
                LocalBooks.removeUnpackedDataFor(lvBookId);
                install(lvBookId);
                MHSystem.UIThreadMessageHandler.showText(String.format("Repair of %s finished successfully",iBookEntry.nameShortSafe()));
            }
            catch (Exception ex) { MHSystem.UIThreadMessageHandler.showText("Repair Error :" + ex.getLocalizedMessage());iBookEntry.setFileLengthNProgress(); lvFailed = true; }
            finally             {
                iBookEntry.iFlags &= ~MHMetadata.BookListEntry.REPAIR_ATTEMPT_REQUEST;
                // a failed repair reloads the whole books list instead of refreshing the entry
                if (lvFailed) MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
                else {
                    // Reloads the entry from the freshly unpacked info.plist before the redraw, so
                    // the list shows the repaired book's metadata.
                    iBookEntry.initFrom(iBookEntry.getInfoDictionary()); iBookEntry.setFileLengthNProgress();
                    if (iCallback != null) {MHSystem.MHMessage lvMsg = iCallback.obtainMHMessage(REDRAW_BOOK_LIST);iCallback.sendMHMessage(lvMsg);}
                    BooksUpdate.sendMHmessage(MHSystem.MSG_UPDATESTATE, iBookEntry);
                }
                // Frees the book's slot so another open or repair can start.
                synchronized (iBookTasks) { iBookTasks.remove(lvBookId); }
            }
        }
    }
    
    // Holds the two service tasks that registerBookListWorkerWith and registerUnpackWorkerWith
    // register with a MHServiceBinder.
    class BooksBckgrWorker {
		/**
		 * Rebuilds iBooksList from the zip files in the download folder and sends it to its
		 * handler.
		 */
		class BooksList extends MHServiceBinder.MHRunServiceWithCallback {
            public BooksList(MHSystem.MHHandler aHandler) {
                        super(aHandler, FINISHED);
                    }

			@Override
            public void runTask(int aId, MHUtils.MHBundle aBundle) throws Exception {
                Vector<MHMetadata.BookListEntry> lvExpired = null;
                // Does nothing once the task has been told to stop. A completed run calls
                // stopNnotify at its end.
                if (!iThreadCtrlFlag.stopNotifySent()) {
                    iBooksList.clear();
                    Object lvObjectProps        = MHUserAuthentication.getBooksObjectFromCredentials();
                    Map<String, Object> lvProps  = (lvObjectProps != null && Map.class.isInstance(lvObjectProps)) ? (Map)lvObjectProps : null;
                    String []lvBooks            = scanBooks();
                    if (lvBooks != null)
                    for (String lvBook : lvBooks)
                        if (iThreadCtrlFlag.cancelled()) break;
                        else {
                            // Each scanned file name gives the long ID. The entry's metadata,
                            // image and icon are loaded only when both index.html and the plist
                            // exist, so a book whose zip is present but not unpacked is listed
                            // with its IDs only.
                            MHMetadata.BookListEntry lvEntry  = new BookListEntry(MHUrlBuilder.getLongBookIdFromFileName(lvBook));
                            String lvHtmlDir            = MHUrlBuilder.getFolderPathFor(lvEntry.shortBookId());
                            String lvIndexFileName      =  lvHtmlDir + "index.html";
                            boolean lvBookIsReady       = new File(lvIndexFileName).exists();
                            String lvPlistFileName      = MHUrlBuilder.getBookPListFileName(lvEntry.shortBookId());
                            File lvPlistFile            = new File(lvPlistFileName);
                            if (lvBookIsReady && lvPlistFile.exists()) {
                                lvEntry.iImage  = getBookImageFromCache(lvEntry.bookID);
                                lvEntry.iIconFile = MHUrlBuilder.getBookFullIconName(lvEntry.shortBookId());
                                Map<String, Object> lvPlistDictionary    = lvEntry.getInfoDictionary();
                                if (lvPlistDictionary != null) lvEntry.initFrom(lvPlistDictionary);
                            }
                            // A book enters the list if the credentials subscribe to it, the app
                            // mode counts every book as bought, or it is a free fixed asset book.
                            // Otherwise it is collected as expired, and the collection is sent to
                            // the UI thread as message 130.
                            boolean lvShowInLibrary = lvEntry.isSubscribedForIn(lvProps) || lvEntry.isAlreadyBought() || lvEntry.isInFixedListInAssets4Free();
                            if (lvShowInLibrary) iBooksList.addElement(lvEntry);
                            else {
                                if (lvExpired == null) lvExpired = new Vector<MHMetadata.BookListEntry>(1);
                                lvExpired.add(lvEntry);
                            }
                           
                        }

                    // SET_LIST is sent only when the download folder could be listed. iBooksList
                    // has been cleared in either case.
                    if (lvBooks != null) signalViaCallback(SET_LIST, iBooksList, 0);
                    if (lvExpired != null) MHSystem.UIThreadMessageHandler.sendMessageWithData(130, lvExpired);
                    signalFinished();
                    iThreadCtrlFlag.stopNnotify();
                }
            }

			@Override
            public String getLabel() {
                return MHSystem.MHResources.get().getString(MHSystem.MHResources.TASK_BOOKS_LIST_LABEL);
            }
        }

        /**
         * Startup task: moves downloaded zips into the books folder, unpacks or opens the current
         * book, then releases waiters and sends the start-done message.
         */
        class BundleUnpack extends MHServiceBinder.MHRunServiceWithCallback {
            public BundleUnpack(MHSystem.MHHandler aHandler, int aDoneMsg) {
                        super(aHandler, aDoneMsg);
                    }

            /**
             * Moves every .zip from aFromDirectory into the download folder, renamed to the short
             * book ID plus .zip. Names are joined without a separator, so aFromDirectory must end
             * with one.
             */
            private void moveBundlesOverFrom(String aFromDirectory) throws Exception {
                String lvToDir  = MHUrlBuilder.downloadedBooksPath();
                File   lvFile   = new File(lvToDir);
                if (!lvFile.exists()) {
                    if (!lvFile.mkdirs()) throw new IOException("failed to create dir for book bundles ");
                }

                String []lvBooks = new File(aFromDirectory).list(new MHSystem.ExtensionFilter(".zip"));

                if (lvBooks != null) for (String book: lvBooks) {
                                String lvToFile = String.format("%s%s%s", lvToDir, MHUrlBuilder.shortBookIDFor(MHUrlBuilder.getBookIdFromFileName(book)), ".zip");
                                String lvFromFile = String.format("%s%s", aFromDirectory, book);
                                File file       = new File(lvFromFile);
                                // When the rename fails, the file is copied and the source deleted
                                // once the copy succeeded.
                                if (!file.renameTo(new File(lvToFile))) {
                                    if (MHSystem.copyFile(lvFromFile,  lvToFile))
                                        file.delete();
                                }
                            }
            }

			@Override
            public void runTask(int aId, MHUtils.MHBundle aBundle) throws Exception {
                // Clearing DONE_UNPACKING first makes waitDoneUnpacking block until this run
                // reaches signalDoneUnpacking.
                iFlag.clearBits(DONE_UNPACKING);MHUtils.MHLog.i("authenticate", "runTask(int aId, MHBundle aBundle)");
                MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.CHECKING_ENV);
                String lvDownloadDir = MHCustomisation.externalDwnlDir();
                // When there is no external download folder (null), the move is skipped.
                if (lvDownloadDir != null) moveBundlesOverFrom(lvDownloadDir);
                unpackBundledBookMaterialIfExists();
                // Called before the start-done message is sent, so threads waiting on the unpack
                // are released first.
                signalDoneUnpacking();                MHUtils.MHLog.i("authenticate", "signalDonUnpacking");
                if (!noBookSelected())
                    MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_UNPACK_FINISHED);
                // Keeps the start-done message from going out again when open or
                // copyFromResourcesNunpack already sent a message and set SPLASH_START_DONE_SENT
                // during the unpack.
                if (!iFlag.checkBits(SPLASH_START_DONE_SENT)) {
                    iFlag.setBits(SPLASH_START_DONE_SENT);
                    MHSystem.UIThreadMessageHandler.sendEmptyMessage(startDoneBits());
                }
                iThreadCtrlFlag.stopNnotify();
            }

			@Override
            public void onException(Exception aEx) {
                if (!iFlag.checkBits(SPLASH_START_DONE_SENT)) {
                    iFlag.setBits(SPLASH_START_DONE_SENT);
                    MHSystem.UIThreadMessageHandler.sendEmptyMessage(startDoneBits());
                }
                String lvMessage = aEx.getLocalizedMessage();
                MHSystem.UIThreadMessageHandler.showText((lvMessage != null) ? lvMessage : aEx.getClass().getSimpleName());
                closeCurrentBook();
                iThreadCtrlFlag.stopNnotify();
            }

			@Override
            public String getLabel() {
                return MHSystem.MHResources.get().getString(MHSystem.MHResources.TASK_UNPACK_LABEL);
            }
        }
    }

    // Chooses the run mode once. With no name given, the asset zips are examined: a fixed asset
    // book found by findFixedBookInAssets selects the fixed-list mode, and also the free mode when
    // its short ID starts with pdrfree_. Without a fixed book, the first asset zip becomes the
    // only book. A name passed in also means single-book mode. RUNNING_MULTIBOOK is set only when
    // neither single-book nor fixed-list mode was chosen, which here means the assets listing gave
    // null.
    private LocalBooks(String aBookInResourcesName) {
            // A second instance is refused until destroy() clears the singleton.
            Assert.assertTrue("LocalBooks double creation", iLocalBooks == null);
            iLocalBooks = this;
            
            MHSystem.MHResources lvResources    = MHSystem.MHResources.get();

            if (aBookInResourcesName == null) {
                Vector<String>  lvListOfZips    = MHSystem.MHResources.getAssetsWithExtensionOnPath(".zip", "");
                if (lvListOfZips != null) {
                    aBookInResourcesName = findFixedBookInAssets(lvListOfZips);
                    if (aBookInResourcesName != null) {
                        boolean lvIsPdrFree = aBookInResourcesName.startsWith("pdrfree_");
                        // Names starting with pdr_ or pdrfree_ also replace resource strings 43,
                        // 47, 48 and 49. Other fixed book names only set the fixed-list flag.
                        if (lvIsPdrFree || aBookInResourcesName.startsWith("pdr_")) {
                            iFlag.setBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS);
                            if (lvIsPdrFree) {
                                iFlag.setBits(RUNNING_PDRFREE);
							}
                            String lvNameShort = iFixedAssetBook.nameShort;
                            if (lvNameShort != null) lvResources.setObject(lvNameShort, 43);
                            lvResources.setObject("Please tap Store button to download mobilePDR content", 47);
                            lvResources.setObject("", 48);
                            lvResources.setObject("", 49);
                        } else {
                            iFlag.setBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS);
                        }
                    } else {
                        String lvBook = lvListOfZips.get(0);
                        // Example: an asset named book1.zip gives the ID book1, which is stored
                        // both as the resources book and, further down, as the current book.
                        aBookInResourcesName        = lvBook.substring(0, lvBook.indexOf(".zip"));
                        iUrlBuilder.isBookInResourcesID    = aBookInResourcesName;
                        iFlag.setBits(SINGLE_BOOK_ONLY);
                    }
                }
            } else
                iFlag.setBits(SINGLE_BOOK_ONLY);

            if (!(singleBookOnly() || (iFlag.checkBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS)))) {
                iFlag.setBits(RUNNING_MULTIBOOK);
            }

            // In multi-book mode this is null, so no book is current until one is loaded or
            // opened.
            iUrlBuilder.isCurrentBookID = aBookInResourcesName;
            iBooksSql               = BooksSql.getOrCreateSqlFor(aBookInResourcesName);

			}

	// Reads the value last loaded into the schema by readCstmSchemaFor. The cast relies on the
	// Boolean type declared in the schema.
	public static boolean allowCopy() { return (Boolean)cstmSchema[kBookAllowCopy].iValue;}

	public static boolean allowSwipe() { return (Boolean)cstmSchema[kBookAllowSwipe].iValue;}

	// Loads the saved font size and page style and rewrites the book's CSS to match.
	// duplicateNormalCSSFor must run first, because applyFontSize overwrites main-normal.css.
	private void applyHtmlStyle(String aBookID) {
		MHMetadata.HtmlStyle lvHtmlStyle = new MHMetadata.HtmlStyle();
		lvHtmlStyle.load();
		applyFontSize(lvHtmlStyle.iFontSize, aBookID);
		MHUtils.MHLog.i("styles", "applyFontSize " + lvHtmlStyle.iFontSize);
		applyPageStyle(lvHtmlStyle.iPageStyle,aBookID);
		MHUtils.MHLog.i("styles", "applyPageStyle " + lvHtmlStyle.iPageStyle);

	}

    // Reads the whole file, replaces every match of aFromStyle, used as a regular expression, with
    // aToStyle and writes the file back. Any error is swallowed, so a missing file is skipped
    // silently.
    private void applyPageStyleIn(String aFileName, String aFromStyle, String aToStyle) {
        FileInputStream lvStyleInputFile    = null;
        FileOutputStream lvStyleOutFile  = null;
        try {

            lvStyleInputFile     = new FileInputStream(aFileName);
            String lvCssString   = MHUtils.MHStream.stringFrom(lvStyleInputFile);
            MHUtils.closeNignoreException(lvStyleInputFile);
            lvCssString         = lvCssString.replaceAll(aFromStyle, aToStyle);

            lvStyleOutFile     = new FileOutputStream(aFileName);
            MHUtils.MHStream.appendStringTo(lvCssString, lvStyleOutFile);
            MHUtils.closeNignoreException(lvStyleOutFile);
        } catch (Exception lvEx) {
        }finally {
            MHUtils.closeNignoreException(lvStyleInputFile);
            MHUtils.closeNignoreException(lvStyleOutFile);}
    }

    // Looks only for the book's zip in the download folder.
    public static boolean bookExists(String aShortBookId) {
        String lvBookFileName    = MHUrlBuilder.getBookFullFileName(aShortBookId);
        return (new File(lvBookFileName).exists());
    }

    public static boolean bookHasTools(String aBookName) {
        return (aBookName == null) ? false : MHSystem.MHFile.exists(MHUrlBuilder.getBookToolsPath(aBookName));
    }

    // Runs the CSS patch once per unpacked book. Minimal.css in the css folder marks the patch
    // done, and it is copied in as the last step, so a failure earlier leaves the patch to be
    // retried on the next open. The indexOf guard keeps book.css from getting the import twice if
    // an earlier run stopped after writing it.
    private void checkCSSPatchFor(String aLongBookId) throws Exception {
        String lvCssDirName = (MHUrlBuilder.getFolderPathFor(aLongBookId) + "css/");
        if (!(new File(lvCssDirName + iRequiredCSS)).exists()) {
            FileInputStream lvCSSToExtend       = new FileInputStream(lvCssDirName + iBookCSSFile);
            String lvCSSToExtendString;
            try {lvCSSToExtendString            = MHUtils.MHStream.stringFrom(lvCSSToExtend);} finally {lvCSSToExtend.close();}

            if (lvCSSToExtendString.indexOf(iCSSToInclude) < 0) {
                // Splits with limit 2 at the first line ending in five asterisks and a slash;
                // MULTILINE makes $ match at each line end. The matched text is dropped and
                // iCSSToInclude is put in its place. When no line matches, the text is written
                // back unchanged.
                String []lvSubstrings   = Pattern.compile(iToReplaceInBookRegex, Pattern.MULTILINE).split(lvCSSToExtendString, 2);
                lvCSSToExtendString     = (lvSubstrings.length > 1)
                                            ? (lvSubstrings[0] + iCSSToInclude + lvSubstrings[1]) : lvCSSToExtendString;
                FileOutputStream lvFOS  = new FileOutputStream(lvCssDirName + iBookCSSFile);
                try {MHUtils.MHStream.appendStringTo(lvCSSToExtendString, lvFOS);} finally {lvFOS.close();}
            }
            File lvDir= new File(lvCssDirName);
            // listFiles returns only the names MainCSSFilter accepts. Each file is read whole and
            // then rewritten in place.
            for (File css : lvDir.listFiles(new MainCSSFilter())) {
                String lvCSSFileName = css.getName();
                FileInputStream lvCSSFile       = new FileInputStream(lvCssDirName + lvCSSFileName);
                try {lvCSSToExtendString        = MHUtils.MHStream.stringFrom(lvCSSFile);} finally {lvCSSFile.close();}
                lvCSSToExtendString             = lvCSSToExtendString.replaceAll(iFontFamilyToReplaceRegex, iFontFamily);
                FileOutputStream lvFOS          = new FileOutputStream(lvCssDirName + lvCSSFileName);
                try {MHUtils.MHStream.appendStringTo(lvCSSToExtendString, lvFOS);} finally {lvFOS.close();}
            }
            MHSystem.MHResources.copyFileFromAssetsTo(iRequiredCSSPathInAssets + iRequiredCSS, lvCssDirName);
        }
    }

    // Free mode keeps only the current book's download. Every other zip and its data are removed,
    // and if the current book's zip is missing too, both the current and the saved book IDs are
    // cleared.
    private void checkCurrentBookVersionPDRFree() {
        Assert.assertTrue(iUrlBuilder.isCurrentBookID != null);
        removeAllDownloadedBooksExcept(iUrlBuilder.isCurrentBookID);
        if (!bookExists(iUrlBuilder.isCurrentBookID)) {
            iUrlBuilder.isCurrentBookID   = null;
            WebViewMetadata.clearBookId();
        }
    }

    // Only the first ten bytes are read, so the HTML counts as plain only when <html> appears
    // among them.
    private void checkForEncryption(String aHtmlFile) throws Exception {
            FileInputStream lvHtmlFile      = new FileInputStream(aHtmlFile);

            byte []lvBeginningOfFile        = new byte[10];
            lvHtmlFile.read(lvBeginningOfFile);
            String lvFlag                   = new String(lvBeginningOfFile, "utf-8");
            lvHtmlFile.close(); lvHtmlFile  = null;

            // a plain html start means the book content is not encrypted
            if (lvFlag.indexOf("<html>") >= 0) iFlag.clearBits(HTML_ENCRYPTED);
            else iFlag.setBits(HTML_ENCRYPTED);
    }

    /* ------------------------------ add a book from local resources ---------------*/

    private void copyFromResourcesDontUnpack(String aShortBookId) throws Exception {
        // Used in single-book mode once SINGLE_BOOK_ONLY_UNPACKED is set. The book is read through
        // a resource archive, and its html folder is unzipped into the book folder only when
        // index.html is missing or empty. A missing unpack folder marks FIRST_LAUNCH.
        String  lvUnpackDir     = MHUrlBuilder.getUnpackDirFor(aShortBookId);
        File lvFile             = new File(lvUnpackDir);
        if (!lvFile.exists()) {
            iFlag.setBits(FIRST_LAUNCH);
            if (!lvFile.mkdirs()) throw new IOException("failed to create dir for the book " + aShortBookId);
            MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_INSTALLING_FIRSTTIME);
        }

        String lvBookFileName   = MHUrlBuilder.getBookFileName(aShortBookId);
        String lvIndexFileName  =  MHUrlBuilder.getFolderPathFor(aShortBookId) + "index.html";

        // Any archive created earlier is destroyed before the new one is created for this book.
        MHArchive.destroy();
        MHArchive.createRes(lvBookFileName);
        lvFile = new File(lvIndexFileName);
        if (!lvFile.exists() || lvFile.length() == 0) {
            String lvBook               = String.format("%s/%s", lvBookFileName, MHUrlBuilder.getFolderNameFor(aShortBookId));
            String lvUnzipDir           = String.format("%s/%s", lvBook, "html");
            MHArchive.iArchive.unzipZipFileTo(MHUrlBuilder.getFolderPathFor(aShortBookId), lvUnzipDir);
        }
        iBooksSql.open();
        houseKeepingOnUnpack(aShortBookId, lvUnpackDir);
    }

    // Single-book install from the assets. When the zip is not yet in the download folder, or
    // FORCE_UNPACK is set, the split zip is copied out of the assets and its html is unzipped.
    // Otherwise the existing unpack is reused and the start-done message is sent right away. In
    // both cases the search database is opened and the CSS and script housekeeping runs.
    private void copyFromResourcesNunpack(String aShortBookId) throws Exception {
        String  lvUnpackDir     = MHUrlBuilder.getUnpackDirFor(aShortBookId);
        File lvFile             = new File(lvUnpackDir);

        if (!lvFile.exists()) if (!lvFile.mkdirs()) throw new IOException("failed to create dir for the book " + aShortBookId);

        if (!createDownloadDir()) throw new IOException("failed to create local dir for the books zip file");

        String lvBookFileName = MHUrlBuilder.getBookFullFileName(aShortBookId);

        MHArchive.destroy();
        MHArchive.createZip(lvBookFileName);
        lvFile = new MHSystem.MHFile(lvBookFileName);
        try{
        if (!lvFile.exists() || iFlag.checkBits(FORCE_UNPACK)) {
            iFlag.setBits(FIRST_LAUNCH);
            // Deletes any existing zip before the assets copy, which matters when FORCE_UNPACK led
            // to this branch.
            lvFile.delete();
            MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_INSTALLING_FIRSTTIME);
            String lvDownloadDir    = MHUrlBuilder.downloadedBooksPath();
            MHSystem.MHResources.copySplitFileFromAssetsTo(MHUrlBuilder.getBookFileName(aShortBookId), lvDownloadDir);

            String lvUnzipDir       = MHUrlBuilder.getFolderNameFor(aShortBookId) + "/html";
            MHArchive.iArchive.open();
            MHArchive.iArchive.unzipZipFileTo(lvUnpackDir, lvUnzipDir);
            iBooksSql.open();
            houseKeepingOnUnpack(aShortBookId, lvUnpackDir);
        } else {
            iBooksSql.open();
            houseKeepingOnUnpack(aShortBookId, lvUnpackDir);
            MHSystem.UIThreadMessageHandler.sendEmptyMessage(startDoneBits());
            iFlag.setBits(SPLASH_START_DONE_SENT);
            MHArchive.iArchive.open();
            }
        }
        catch(Exception ex)
           {
        	MHUtils.MHLog.i(this.getClass().getSimpleName(), ex.toString());	
        	MHSystem.UIThreadMessageHandler.showText(ex.getLocalizedMessage());
        	// Deleting the zip on any failure makes the next launch take the copy-and-unzip branch
        	// again instead of using a partial file. The error is then rethrown.
        	lvFile.delete();
        	throw ex;
            }
        catch(OutOfMemoryError oex)
        {
     	// Running out of memory is handled the same way: the zip is deleted and the error
     	// rethrown.
     	MHUtils.MHLog.i(this.getClass().getSimpleName(), oex.toString());	
     	lvFile.delete();
     	throw oex;
         }
    }

    // Installs the selection tracker script only for books whose scripts.js calls
    // highlightToggle4HtmlSelection(). For other books, or when scripts.js can't be read, any
    // tracker file is deleted, so hasSelectionTracker follows the book's own script.
    private void copySelectionTrackerJsTo(String aShortBookId, String aUnpackDir) throws Exception {
        String lvScriptDir          = String.format("%s%s%s/script/", aUnpackDir, "com.pritenia.books.", aShortBookId);
        String lvTrackerFileName    = lvScriptDir + "mh.selection.tracker.js";
        File lvSelectionTrackerFile = new File(lvTrackerFileName);
        String lvScripts            = MHUtils.MHString.readStringFromFile(lvScriptDir + "scripts.js");
        boolean lvScriptIsUpdated   =  (lvScripts == null) ? false : (lvScripts.indexOf("highlightToggle4HtmlSelection()") != -1) ;
        if (lvScriptIsUpdated) {
            if (!lvSelectionTrackerFile.exists()) MHSystem.MHResources.copyFileFromAssetsTo("mh.selection.tracker.js", lvScriptDir);
        }
        else lvSelectionTrackerFile.delete();        
    }

    // Sets iLocalBooks through the constructor. A null aId lets the assets decide the mode.
    public static void create(String aId) {
                    new LocalBooks(aId);
                }

    // True when the folder exists or was created.
    public static boolean createDownloadDir() {
                String lvDownloadDir    = MHUrlBuilder.downloadedBooksPath();
                File lvFile             = new File(lvDownloadDir);
                return (lvFile.exists() || lvFile.mkdirs());
            }

    public static void destroy() {
                iLocalBooks = null;
			}

    // Keeps a copy of the book's original main-normal.css as main-medium.css before applyFontSize
    // overwrites main-normal.css, so the medium size can be restored later. An existing copy is
    // not replaced.
    private void duplicateNormalCSSFor(String aLongBookId, String aUnpackDir) {
        String lvCSSDirName = String.format("%s%s%s/css/", aUnpackDir, "com.pritenia.books.", aLongBookId);
        if (!(new File(lvCSSDirName + "main-medium.css")).exists()) MHSystem.copyFile(lvCSSDirName + "main-normal.css", lvCSSDirName + "main-medium.css");
    }

    // Looks for a fixed book among the asset zips the constructor lists and returns its short ID,
    // or null when none qualifies. The entry is built from info.plist with no short ID and kept
    // only if the plist names a bookID. Resource string 49 is then set to the empty-store message.
    private String findFixedBookInAssets(Vector<String> aListOfZippedBooksToExamine) {
        InputStream lvInfoPlistFile   = null;
        Assert.assertTrue("iFixedAssetBook must be nil in findFixedBookInAssets", iFixedAssetBook == null);
        MHSystem.MHResources    lvResources = MHSystem.MHResources.get();
        for (String lvBook: aListOfZippedBooksToExamine) {
            // Only asset folders without the "com.pritenia.books." prefix are examined, and only
            // the first one with a readable info.plist and a bookID is kept. Read errors are
            // ignored.
            if (!lvBook.startsWith("com.pritenia.books.") && iFixedAssetBook == null) {
                // Only the first asset listed under the name is checked, so info.plist must come
                // first there.
                String []lvAssets = MHSystem.MHResources.assetsExistOnPath(lvBook);
                if (lvAssets != null && lvAssets.length > 0) {
                    String lvAssetsString = lvAssets[0];
                    if (lvAssetsString.equals(BookListEntry.infoPlist))
                        try { lvInfoPlistFile     = MHSystem.MHResources.openInputStream(String.format("%s/%s", lvBook, lvAssetsString));
                            Map<String, Object> lvInfoDictionary = MHXml.plist2Map(lvInfoPlistFile);
                            if (lvInfoDictionary != null) {
                                iFixedAssetBook = new BookListEntry(null, lvInfoDictionary);
                                iFixedAssetBook = (iFixedAssetBook.bookID != null) ? iFixedAssetBook : null;
                            }
                        } catch (Exception lvEx) {}
                        finally {
                            MHUtils.closeNignoreException(lvInfoPlistFile);
                        }
                }
            }}
        String lvRet = null;
        if (iFixedAssetBook != null) {
            iFixedAssetBook.isInFixedListInAssets4Free();
            lvResources.setObject(lvResources.getString(MHSystem.MHResources.FIXED_BOOK_INASSETS_STORE_EMPTY_MSG), 49);
            lvRet = iFixedAssetBook.shortBookId();
        }
        return lvRet;
    }

    // Returns the cached cover image bytes, or null when the cache file is missing or unreadable.
    public static byte[] getBookImageFromCache(String aShortBookId) {
        String lvFullFileName   = MHUrlBuilder.booksCachePath() + aShortBookId +  BOOK_IMAGE_CACHEEXT;
        FileInputStream lvFile  = null;
        byte []lvImage          = null;
        try { lvFile  = new FileInputStream(lvFullFileName);
              lvImage = MHUtils.MHStream.readToByteArray(lvFile);
        } catch (Exception lvEx) {}
        finally {
            MHUtils.closeNignoreException(lvFile);
            }
        return lvImage;
    }

    public static boolean hasSelectionTracker(String aBookName) {
        return (aBookName == null)  ? false :
            new File(MHUrlBuilder.getFolderPathFor(aBookName) + "script" + File.separator + "mh.selection.tracker.js").exists();
    }

    // Makes aShortBookId the current book. The previous book is closed, the search database is
    // opened (a failure throws IOException), the zip archive is created, and the book's files are
    // prepared under the archive lock. Returns true when the archive was not yet opened before
    // this call.
    private boolean open(String aShortBookId, int aSignalMessage, Object aMessage) throws Exception {
        boolean lvStartsUnpacking = false;
        closeCurrentBook();
        iUrlBuilder.isCurrentBookID   = aShortBookId;

        String lvBookFileName   = MHUrlBuilder.getBookFullFileName(aShortBookId);
        String lvUnpackDir      = MHUrlBuilder.getUnpackDirFor(aShortBookId);

        iBooksSql               = BooksSql.getOrCreateSqlFor(aShortBookId);
        if (!iBooksSql.open()) throw new IOException(String.format("Cannot open %s search database", aShortBookId));

        String lvIndexFileName  =  MHUrlBuilder.getFolderPathFor(aShortBookId) + "index.html";

        MHArchive.createZip(lvBookFileName);
        MHArchive lvArchive     = MHArchive.iArchive;

        // If another task holds the archive lock, no book is left selected (the current ID is
        // null) and the user is told to wait. The method then returns false without throwing.
        if (lvArchive.currentArchive().tryLock()) {
            try {
                checkForEncryption(lvIndexFileName);
                checkCSSPatchFor(aShortBookId);
                duplicateNormalCSSFor(aShortBookId, lvUnpackDir);
                applyHtmlStyle(aShortBookId);
                readCstmSchemaFor(aShortBookId);
                // aSignalMessage goes to the UI thread before the archive is opened, and
                // SPLASH_START_DONE_SENT records that a start message went out.
                MHSystem.UIThreadMessageHandler.sendMessageWithData(aSignalMessage,aMessage);
                iFlag.setBits(SPLASH_START_DONE_SENT);
                lvStartsUnpacking   = !lvArchive.opened();
                lvArchive.open();
                // SWITCHED_BOOK stays set until switchedBook() reads and clears it.
                iFlag.setBits(SWITCHED_BOOK);
            }
            finally {lvArchive.currentArchive().unlock();}
        } else {
            iUrlBuilder.isCurrentBookID   = null;
            MHSystem.UIThreadMessageHandler.showText(String.format("The book %s is in use. Please wait for the other task to finish",
                                                            aShortBookId));}
        return lvStartsUnpacking;
    }

    // Null resets the schema through destroyCstmSchema. Otherwise the values are read from the
    // book's cstm file.
    private static void readCstmSchemaFor(String aShortBookId) {
        if (aShortBookId == null) {
            MHCustomisation.destroyCstmSchema(cstmSchema, cstmSchema.length);
        } else {
            MHCustomisation.readCstmSchemeFrom( MHUrlBuilder.getBookCstmPath(aShortBookId).concat("cstm"),
                                                cstmSchema, cstmSchema.length, cstmResourceIds, 0, false);
        }
    }

    /* ------------------------------ delete a book -----------------------------------*/

    public static boolean removeBookZipFor(String aShortBookId) {
        String lvBookFileName      = MHUrlBuilder.getBookFullFileName(aShortBookId);
        MHSystem.MHFile lvFile        = new MHSystem.MHFile(lvBookFileName);
        return lvFile.delete();
    }

    public static boolean removePartialDownloadFor(String aShortBookId) {
        String lvBookFileName           = MHUrlBuilder.getPartiallyDownloadedBookFullFileName(aShortBookId);
        MHSystem.MHFile lvFile          = new MHSystem.MHFile(lvBookFileName);
        return lvFile.delete();
    }

    // Deletes the whole unpacked book folder, the same folder that repair and install fill again.
    static boolean removeUnpackedDataFor(String aShortBookId) {
        String lvUnpackDirName      = MHUrlBuilder.getFolderPathFor(aShortBookId);
        return MHSystem.deleteDirectory(new File(lvUnpackDirName));
    }

    // Starts an OpenTask, or a RepairTask when aSignalDone is -1, unless the book already has a
    // task in iBookTasks; in that case the user is told to wait and false is returned. The check
    // and put run under the map's monitor, so two callers can't both claim the same book.
    private boolean runBookTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback, int aSignalDone, Object aData) {
        boolean lvIsSelected;
        String lvBookId = aBookEntry.shortBookId();
        synchronized (iBookTasks) {
            if (iBookTasks.get(lvBookId) == null) {
                iBookTasks.put(lvBookId, aBookEntry);
                lvIsSelected = true;
            } else lvIsSelected = false;
        }
        if (lvIsSelected) {
            if (aSignalDone != -1) {
                // Cleared before the thread starts, so a caller of waitDoneUnpacking right after
                // this returns blocks until the open finishes.
                iFlag.clearBits(DONE_UNPACKING);
                new OpenTask(aBookEntry, aSignalDone, aData).start();
            } else {
                new RepairTask(aBookEntry, aCallback).start();
            }
        } else MHSystem.UIThreadMessageHandler.showText(String.format("Please wait for the %s of %s to finish",
                                                    (aSignalDone == -1) ? "openning" : "repairing", aBookEntry.nameShortSafe()));
        return lvIsSelected;
    }

    // Names of the .zip files in the download folder, or null when the folder is missing or can't
    // be listed.
    public  static String []scanBooks() {
        File lvFile = new File(MHUrlBuilder.downloadedBooksPath());
        return lvFile.list(new MHSystem.ExtensionFilter(".zip"));
    }

    // Sets DONE_UNPACKING and wakes one thread waiting in waitDoneUnpacking, both under the iFlag
    // monitor that the waiter holds while it checks.
    private void signalDoneUnpacking() {synchronized (iFlag){ iFlag.setBits(DONE_UNPACKING); iFlag.notify();}}

    // Single-book mode installs from the assets. In the other modes the selected book, if any, is
    // opened on this thread with OPEN_TASK_RUNNING held, so runOpenTask refuses a parallel open.
    // DONE_UNPACKING is signalled on both success and failure, and the bit is cleared before an
    // error is rethrown.
    private void unpackBookMaterialIfAvailable() throws Exception {
            if (singleBookOnly()) {
                    if (iFlag.checkBits(SINGLE_BOOK_ONLY_UNPACKED)) copyFromResourcesDontUnpack(iUrlBuilder.isCurrentBookID);
                        else copyFromResourcesNunpack(iUrlBuilder.isCurrentBookID);
			} else {
				if (!noBookSelected()) {
                iFlag.setBits(OPEN_TASK_RUNNING);
                try {
                    iFlag.clearBits(DONE_UNPACKING);
                    open(iUrlBuilder.isCurrentBookID, startDoneBits(), null);
                    signalDoneUnpacking();
                }catch(Exception lvEx) {
                    signalDoneUnpacking();
                    iFlag.clearBits(OPEN_TASK_RUNNING);
                    throw (lvEx);
                }
                iFlag.clearBits(OPEN_TASK_RUNNING);
            }}
        }

    // Example: size large copies main-large.css over main-normal.css in the book's css folder, and
    // size medium restores the copy that duplicateNormalCSSFor saved.
    public  void applyFontSize(String aFontSize, String aLongBookId) {
        String lvBookCSSPath        = MHUrlBuilder.getUnpackDirFor(aLongBookId);        
        String lvBookCSSDirPath     = String.format("%s%s%s/css/", lvBookCSSPath, "com.pritenia.books.", aLongBookId);
        String lvAddingFileName     = String.format("main-%s.css", aFontSize );
        String lvNormalFileName     = "main-normal.css";
        MHSystem.copyFile(lvBookCSSDirPath + lvAddingFileName, lvBookCSSDirPath + lvNormalFileName);
    }

    // Rewrites iphone.css, book.css and scripts.js, replacing every occurrence of <style>-style
    // with the other style name. Example: style normal turns each normal-style into iphone-style,
    // and style iphone turns each iphone-style into normal-style.
    public  void applyPageStyle(String aPageStyle, String aLongBookId) {
        String lvToRemove   = "normal".equals(aPageStyle) ? "iphone-style" : "normal-style";
        String lvToAdd      = String.format("%s-style", aPageStyle);
        String lvBookCSSPath= MHUrlBuilder.getUnpackDirFor(aLongBookId);
        String lvBookCSSDirPath = String.format("%s%s%s/", lvBookCSSPath,"com.pritenia.books.", aLongBookId);
        applyPageStyleIn(lvBookCSSDirPath + "css/iphone.css", lvToAdd, lvToRemove);
        applyPageStyleIn(lvBookCSSDirPath + "css/book.css", lvToAdd, lvToRemove);
        applyPageStyleIn(lvBookCSSDirPath + "script/scripts.js", lvToAdd, lvToRemove);
    }

    // Fixed asset books are free while this returns false; isInFixedListInAssets4Free depends on
    // it.
    public boolean bookInFixedListInAssetsNeeds2bePaid4() {
        return false;
    }

    public boolean checkFirstLaunch() {
                    return iFlag.checkBits(FIRST_LAUNCH);
                }

    // Only when a book is selected are the search database and archive dropped and the current ID
    // cleared, while the URL builder's monitor is held. The customisation schema is reset in both
    // cases.
    public void closeCurrentBook() {
        if (noBookSelected()) readCstmSchemaFor(null);
        else {synchronized (getBooksUrlBuilder()) {
                if (iBooksSql != null) iBooksSql.close();
                iBooksSql                               = null;
                MHArchive.destroy();
                iUrlBuilder.isCurrentBookID   = null;
                }
			readCstmSchemaFor(null);}
    }

    public final String currentBookID() {
        return iUrlBuilder.isCurrentBookID;
    }

    public void deregisterBookListWorker(MHServiceBinder aBinder) {aBinder.removeRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST);}

    public boolean doneUnpacking() {
                    return (iFlag.checkBits(DONE_UNPACKING));
                }

    // Reads and clears FIRST_LAUNCH, so only the first caller after an install sees true.
    // checkFirstLaunch reads the bit without clearing it.
    public boolean firstLaunch() {
            boolean lvFirstLaunch = iFlag.atLeastOneBit(FIRST_LAUNCH);
            iFlag.clearBits(FIRST_LAUNCH);
            return lvFirstLaunch;
        }

    public final boolean fixedBooksListInAssets() {
                    return (iFlag.checkBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS));
                }

    // Releases waiters without any unpacking taking place.
    public final void forceDoneUnpacking() {
            signalDoneUnpacking();
            }

    public final void forceFirstLaunch() {
            iFlag.setBits(FIRST_LAUNCH);
            }

    // Makes the next copyFromResourcesNunpack copy and unzip the book again even when its zip
    // exists.
    public final void forceUnpack() {
            iFlag.setBits(LocalBooks.FORCE_UNPACK);
            }

    // Picks the mode code: 1 in multi-book mode, 2 in free mode, and otherwise 0 or 3 depending on
    // whether MHCustomisation.logPostfix() is null. isAlreadyBought and startDoneBits both branch
    // on it.
    public final int getAuthenticationType() {
        return iFlag.checkBits(RUNNING_MULTIBOOK)
                        ?
                        1 :
                            ((iFlag.checkBits(RUNNING_PDRFREE))
                            ? 2
                            : ((MHCustomisation.logPostfix() == null) ? 0 : 3 ));
        }

    // Returns the registered books list task only when it is this class's BooksList. Any other
    // task under that key gives null.
    public MHServiceBinder.MHRunServiceWithCallback getBookListWorker(MHServiceBinder aBinder) {
        MHServiceBinder.MHRunServiceIntf lvTask = aBinder.findRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST);
        return ((lvTask != null) && (lvTask instanceof LocalBooks.BooksBckgrWorker.BooksList)) ? (LocalBooks.BooksBckgrWorker.BooksList)lvTask : null;
            }

    // Matching uses Vector.indexOf, so it relies on the entry class's equals applied to a probe
    // entry built from the long ID. The stored entry is returned, or null when there is no match.
    public MHMetadata.BookListEntry getBooklistEntryFor(String aBookName) {
        MHMetadata.BookListEntry  lvBook   = null;
        String lvBookId             = MHUrlBuilder.getLongBookId(aBookName);
        lvBook                      = new BookListEntry(lvBookId);
        synchronized (iBooksList) {
            int idx = iBooksList.indexOf(lvBook);
            if (idx != -1) lvBook = (MHMetadata.BookListEntry)iBooksList.get(idx);
            else lvBook = null;
        }
        return lvBook;
	 }

    public int getBooksCount() {
                    return iBooksList.size();
                }

    // The live vector that the BooksList worker clears and refills, not a copy.
    public final Vector<Object> getBooksList() {
                    return iBooksList;
                }

    public final BooksSql getBooksSql() {
                    return  iBooksSql;
                }

    public final MHUrlBuilder getBooksUrlBuilder() {
                return (iUrlBuilder);
            }

    public boolean hasTools() {
                return bookHasTools(iUrlBuilder.isCurrentBookID);}

    // Post-unpack steps, in the order they need: the encryption check, the CSS patch, the medium
    // copy before the font size is applied, the tracker script, the customisation values, and the
    // book key download if one is needed.
    void houseKeepingOnUnpack(String aShortBookId, String aUnpackDir) throws Exception {
            String lvIndexFileName  = MHUrlBuilder.getFolderPathFor(aShortBookId) + "index.html";
           
            checkForEncryption(lvIndexFileName);
            checkCSSPatchFor(aShortBookId);
            duplicateNormalCSSFor(aShortBookId, aUnpackDir);
            applyHtmlStyle(aShortBookId);
            copySelectionTrackerJsTo(aShortBookId, aUnpackDir);
            readCstmSchemaFor(aShortBookId);
            KeyChain.downloadBookKeyIfNecessary(aShortBookId);
        }

    public final boolean htmlEncrypted() {
                    return iFlag.checkBits(HTML_ENCRYPTED);}

    // Used by repair to unzip the book's html from its zip into the unpack folder, and the zip
    // must exist. The archive is closed and reopened so it reads the current file. The book's
    // BooksSql lock is held during the unzip and the tracker copy, and released on both success
    // and failure.
    void install(String aShortBookId) throws Exception {

        String lvUnpackDir      = MHUrlBuilder.getUnpackDirFor(aShortBookId);
        File lvFile             = new File(lvUnpackDir);

        if (!lvFile.exists()) if (!lvFile.mkdirs()) throw new IOException("failed to create dir for the book " + aShortBookId);

        String lvBookFileName   = MHUrlBuilder.getBookFullFileName(aShortBookId);
        MHArchive lvArchive     = MHZipArchive.addZip(lvBookFileName);

        lvFile      = new File(lvBookFileName);
        if (!lvFile.exists()) throw new IOException(String.format("zip file for the book %s no found", aShortBookId));

        String lvBook           = "com.pritenia.books." + aShortBookId + "/html";

        lvArchive.close(); lvArchive.open();
        BooksSql lvSql          = BooksSql.getOrCreateSqlFor(aShortBookId);
        lvSql.lock();
        try {lvArchive.unzipZipFileTo(lvUnpackDir, lvBook);copySelectionTrackerJsTo(aShortBookId, lvUnpackDir);}
        catch (Exception ex) {lvSql.unlock();throw ex;}
        lvSql.unlock();
}

    public boolean isAnyBookInstalled() {
        String []lvBooks = scanBooks();
        return ((lvBooks != null) && (lvBooks.length > 0));
    }

    // Converts the ID to its long form before comparing it with the fixed asset book's bookID.
    // Gives false when there is no fixed asset book.
    public boolean isBookInFixedListInAssets(String aShortBookID) {
        return ((iFixedAssetBook != null) && MHUrlBuilder.getLongBookId(aShortBookID).equals(iFixedAssetBook.bookID));
    }

    public boolean isCurrentBook(MHMetadata.BookListEntry aBookListEntry) {
        return ((iUrlBuilder.isCurrentBookID != null) && iUrlBuilder.isCurrentBookID.equals(aBookListEntry.shortBookId()));
    }

    public boolean isMultiBook() {
        return (iFlag.checkBits(RUNNING_MULTIBOOK));
    }

    public boolean multiBook() {
                    // Tests the same bit as isMultiBook, using atLeastOneBit.
                    return iFlag.atLeastOneBit(RUNNING_MULTIBOOK);
                    }

    public final boolean noBookSelected() {return (iUrlBuilder.isCurrentBookID == null);}

    public void registerAnnotationsWorkerWith(MHServiceBinder aBinder) {aBinder.setRunIntf(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD, new AnnotationsThread(null, 0));}

    // Each call registers a new worker object under the task key. The book list worker gets
    // aHandler for its SET_LIST and FINISHED messages.
    public void registerBookListWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aHandler) {aBinder.setRunIntf  (MHSystem.MHResources.TASK_BOOKS_LIST, iBooksWorker.new BooksList(aHandler));}

    public void registerUnpackWorkerWith(MHServiceBinder aBinder) {aBinder.setRunIntf(MHSystem.MHResources.TASK_UNPACK, iBooksWorker.new BundleUnpack(null, 0));}

    // Removes every downloaded book except the one whose zip name matches aShortBookId; null
    // removes them all. Each zip's name gives the ID handed to removeBook and
    // removePartialDownloadFor.
    public void removeAllDownloadedBooksExcept(String aShortBookId) {
        String lvBook       = MHUrlBuilder.getBookFileName(aShortBookId);
        File lvDir          = new File(MHUrlBuilder.downloadedBooksPath());
        if (lvDir.exists()) {
            File []lvFiles  = lvDir.listFiles();
            for (File file : lvFiles) {
                String lvFileName = file.getName();
                if (lvFileName.endsWith(".zip") && (aShortBookId == null || !lvBook.equals(lvFileName))) {
                    String lvCleanBookID = MHUrlBuilder.getBookIdFromFileName(lvFileName);
                    removeBook(lvCleanBookID);
                    removePartialDownloadFor(lvCleanBookID);
                    }}}
    }

    // Aborts any update and closes the archive and database before deleting files. The
    // non-short-circuit & makes both deletions run, and the result is true only if both succeeded.
    // Stored per-book files, the book key and the annotations index are removed either way.
    public boolean removeBook(String aShortBookId) {
        BooksUpdate.abortWorkerFor(MHUrlBuilder.getLongBookId(aShortBookId), true);
        MHArchive.closeArchiveForBookId(aShortBookId);
        BooksSql.destroyFor(aShortBookId);
        boolean lvRet = removeBookZipFor  (aShortBookId)
                        &
                         removeUnpackedDataFor(aShortBookId);
        removePersistentStorageFor(aShortBookId);
        KeyChain.removeKeyFor(null, aShortBookId);
        AnnotationsThread.deleteIndexForBookId(MHUrlBuilder.getLongBookId(aShortBookId));
        return lvRet;
    }

    // In single-book mode the scope is null and nothing is removed. In the other modes, every file
    // in the persistent store folder whose name begins with the short ID is deleted.
    void removePersistentStorageFor(String aShortBookId) {
        String lvScopeId = scopeIdFor(aShortBookId);
        if (lvScopeId != null) {
            String lvFolderName = MHUrlBuilder.getPersistentStoreDirPath();
            File lvDir = new File(lvFolderName);
            if (lvDir.exists()) for (File file : lvDir.listFiles()) if (file.getName().startsWith(lvScopeId)) file.delete();;
        	}
    	}

    // Reserves OPEN_TASK_RUNNING under the iFlag monitor, so only one open runs at a time across
    // the app. If runBookTask then refuses because the book is busy, the bit is released again.
    // Returns whether an open was started.
    public boolean runOpenTask(MHMetadata.BookListEntry aBookEntry, int aSignalDone, Object aData) {
        boolean lvStartOpenTask     = true;
        synchronized (iFlag) {
            if (iFlag.checkBits(OPEN_TASK_RUNNING)) lvStartOpenTask = false;
            else iFlag.setBits(OPEN_TASK_RUNNING);
        }
        if (lvStartOpenTask) {if ( lvStartOpenTask = runBookTask(aBookEntry, null, aSignalDone, aData) ) {} else iFlag.clearBits(OPEN_TASK_RUNNING);}
        else MHSystem.UIThreadMessageHandler.showText(String.format("Please wait for the %s to finish openning", iUrlBuilder.isCurrentBookID));
        return lvStartOpenTask;}

    // Passing -1 as the signal makes runBookTask take the repair path.
    public void runRepairTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback) {runBookTask(aBookEntry,aCallback, -1, null);}

    public final String scopeId() {
        // Null in single-book mode, so stored data has no per-book scope there.
        return singleBookOnly() ? null : iUrlBuilder.isCurrentBookID;
    	}

    public final String scopeIdFor(String aShortBookId) {
        return singleBookOnly() ? null : aShortBookId;
    	}

    // Either single-book bit counts.
    public boolean singleBookOnly() {return iFlag.atLeastOneBit(SINGLE_BOOK_ONLY | SINGLE_BOOK_ONLY_UNPACKED);}

    public boolean startDone() {
                    // True once unpacking has been signalled or a start message has gone out,
                    // whichever comes first.
                    return (iFlag.atLeastOneBit(DONE_UNPACKING | SPLASH_START_DONE_SENT));
                }

    // The start-done message code sent to the UI thread: one value for authentication type 0 and
    // another for all other types.
    public final int startDoneBits() {
                    return
                        (getAuthenticationType() != 0)
                            ? 786432
                            : 524288;
                }

    // Read-and-clear: true only on the first call after open switched the book.
    public boolean switchedBook() {
        boolean lvSwitched = iFlag.checkBits(SWITCHED_BOOK);
        iFlag.clearBits(SWITCHED_BOOK);
        return lvSwitched;
    	}

    // Chooses the book to unpack at startup. Free mode prunes the downloads down to the current
    // book; otherwise a missing current ID is restored from the saved book ID. A set CLEAN_ALL bit
    // removes all downloads first.
    protected void unpackBundledBookMaterialIfExists() throws Exception {
                    if (iFlag.checkBits(RUNNING_PDRFREE))
                        checkCurrentBookVersionPDRFree();
                    else if (noBookSelected()) iUrlBuilder.isCurrentBookID = WebViewMetadata.loadBookId();
                    if (iFlag.checkBits(CLEAN_ALL)) removeAllDownloadedBooksExcept(null);
                    unpackBookMaterialIfAvailable();
                    if (singleBookOnly()) iFlag.checkBits(CLEAN_ALL);
                }

    // Loops on the flag, so a wakeup that comes before DONE_UNPACKING is set goes back to waiting.
    // Returns at once if the flag is already set.
    public void waitDoneUnpacking() throws InterruptedException {synchronized(iFlag){while (!iFlag.checkBits(DONE_UNPACKING)) iFlag.wait();}}

}
