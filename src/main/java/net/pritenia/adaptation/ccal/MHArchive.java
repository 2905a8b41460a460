/*
 * Keeps a process-wide registry that maps book ids to archive objects, plus one static current
 * archive in iArchive. Static factories reuse or create an archive for a file, using a key that
 * MHUrlBuilder derives from the path. openArchivesInBackground registers archives for a book list
 * and starts a background open for each, and a failed open removes that entry. Subclasses supply
 * opening, locking, extraction and freeing, while this class frees, restores and closes across the
 * registry. Map access is guarded by synchronizing on the map itself; the underscore helpers
 * assume the caller already holds that lock.
 */
package net.pritenia.adaptation.ccal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

public abstract class MHArchive {
	
	public static final int ERROR_ARCHIVE_GENERAL = 1;
	public static final int ERROR_ARCHIVE_BLOCKED = 514;

	private static final int OPENING = 1;
	private static final int CANCEL = 2;
	
	/**
	 * Shared by all instances; set by createRes or createZip and cleared by destroy.
	 */
	public static MHArchive iArchive = null;
	/**
	 * One archive can sit under several keys, as openArchivesInBackground does when a book's file
	 * is the current archive's file.
	 */
	private static HashMap<String, MHArchive> iArchives = new HashMap<String, MHArchive>();
	
	/**
	 * Holds this archive's OPENING and CANCEL bits.
	 */
	private MHUtils.MHFlag iFlag = new MHUtils.MHFlag();

	String iFileName = null;

	protected MHArchive() {};
	protected MHArchive(String aFileName) {
		iFileName = aFileName;
	}
	
	/**
	 * Returns the static current archive, not this instance.
	 */
	public MHArchive currentArchive() {
		return iArchive;
	}
	
	/**
	 * Returns null when nothing is registered under the id.
	 */
	public static final MHArchive getArchiveForBookId(String bookId) {
		MHArchive archive;
		if( iArchives!=null ) {
	        synchronized (iArchives) {
	        	archive = iArchives.get(bookId);
	        }
		} else {
			archive = null;
		}
        return archive;
	}
	
	/**
	 * The caller must already hold the iArchives lock.
	 */
	private static MHArchive _getArchiveForBookId(String bookId) {
        return iArchives.get(bookId);
	}
	
	private static void _addArchiveForBookId(String bookId, MHArchive aArch) {		
		iArchives.put(bookId, aArch);
	}
	
	/**
	 * Does nothing when the id has no archive.
	 */
	public static void closeArchiveForBookId(String bookId) {
		synchronized (iArchives) {
			MHArchive arch = iArchives.get(bookId);
			if( arch != null ) {
				arch.close();
				iArchives.remove(bookId);
			}
        }
	}

	private static void addArchiveForBookId(String bookId, MHArchive aArch) {		
		synchronized (iArchives) {
			iArchives.put(bookId, aArch);
		}
	}
	
	/**
	 * Every element must be an MHMetadata.BookListEntry, and iArchive must be set, because its
	 * file name is compared below.
	 */
	public static void openArchivesInBackground(Vector<Object> aBooks) {
		Iterator<?> i = aBooks.iterator();
		while( i.hasNext() ) {
			MHMetadata.BookListEntry e = (MHMetadata.BookListEntry) i.next();
			synchronized (iArchives) {
				MHArchive arch = _getArchiveForBookId(e.shortBookId());
				if( arch==null ) {
	    			String bookZip = MHUrlBuilder.getBookFullFileName(e.shortBookId());
	    			// If the book's file is the current archive's file, the current archive is
	    			// registered under this id instead of opening the same file a second time.
	    			if( !iArchive.getFileName().equals(bookZip) ) {
	    				arch = new MHZipArchive(bookZip);
	    				addArchiveForBookId(e.shortBookId(), arch);
	        			arch.openInBackground();
	    			} else
	    				_addArchiveForBookId(e.shortBookId(),iArchive);
				} else {
					// An already registered archive gets another open attempt, which
					// openInBackground ignores while OPENING is set.
					arch.openInBackground();
				}
            }
		}
	}
	
	// Opens the archive on a separate thread; on failure the archive is dropped from the registry
	private void openInBackground() {
		// The OPENING bit stops a second opener thread from starting while one is still running.
		// It is cleared after open() whether it succeeds or fails.
		if( !iFlag.checkBits(OPENING) ) {
			iFlag.setBits(OPENING);
			Thread t = new Thread(new Runnable() {
    			public void run() {
    				synchronized (iFlag) {
    					// If a cancel was flagged before the thread ran, nothing is opened.
    					// OPENING then stays set, so later calls start no new thread.
    					if( iFlag.checkBits(CANCEL) ) return;
    				}
    				try {
    					open();
    	    		} catch (Exception e) {
    					// The key is derived from the file path again, so it matches the id only
    					// when the path maps back to it.
    					String key = MHUrlBuilder.getBookIdFromFilePath(iFileName);
    					synchronized (iArchives) {
    						iArchives.remove(key);
    					}
    	    			e.printStackTrace();
    	    		}
    				iFlag.clearBits(OPENING);
    			}
    		});
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	}

	/**
	 * If an archive is registered for the book, it is reused; otherwise a resource archive is
	 * built and registered. In both cases it becomes the current archive.
	 */
	public static void createRes(String aFileName) {
		String bookId = MHUrlBuilder.getBookIdFromFilePath(aFileName);
        if( (iArchive=getArchiveForBookId(bookId))==null ) {
           	iArchive = new MHResArchive(aFileName);
           	addArchiveForBookId(bookId, iArchive);
         }
	}

	public static void createZip(String aFileName) {
		String bookId = MHUrlBuilder.getBookIdFromFilePath(aFileName);
        if( (iArchive=getArchiveForBookId(bookId))==null ) {
            iArchive = new MHZipArchive(aFileName);
            addArchiveForBookId(bookId, iArchive);
        }
	}
	
	/**
	 * The lookup and the insert happen under one lock, so concurrent callers get the same instance
	 * for an id.
	 */
	public static MHArchive addZipForBookId(String aBookId, String aFilename) {
        synchronized (iArchives) {
        	MHArchive arch = _getArchiveForBookId(aBookId);
        	if( arch == null ) {
        		arch = new MHZipArchive(aFilename);
        		_addArchiveForBookId(aBookId, arch);
        	}
    		return arch;
        }
	}

	public static MHArchive addZip(String aFileName) {
		String bookId = MHUrlBuilder.getBookIdFromFilePath(aFileName);
        return addZipForBookId(bookId,aFileName);
	}
	
	/**
	 * Any archive whose lock cannot be taken right away is skipped rather than waited for.
	 */
	private void freeAllExcept(MHArchive aExcept) {
        synchronized (iArchives) {
        	for( Iterator<Map.Entry<String, MHArchive>> i = iArchives.entrySet().iterator();
	    		i.hasNext(); ) {
				Map.Entry<String, MHArchive> e = i.next();
	    		MHArchive arch = e.getValue();
		    	if( arch != aExcept && arch.tryLock() ) {
		    		// The current archive is freed but kept open.
		    		if(arch!=iArchive) arch.close();
		    		arch.free();
		    		arch.unlock();
		    	}
        	}
        }
	}
	
	public void freeAllExceptCurrent() {
		freeAllExcept(iArchive);
	}
	
	public void freeAll() {
		freeAllExcept(null);
	}
	
	/**
	 * Only the current archive is restored, and the result of restore is not used.
	 */
	public void restoreAll() {
		if( iArchive!=null ) iArchive.restore();
	}
	
	/**
	 * The current archive is closed only when the registry does not hold it under its own id.
	 * Registered archives are left for closeArchiveForBookId or destroyAll to close.
	 */
	public static void destroy() {
		if( iArchive != null ) {
			String bookId = MHUrlBuilder.getBookIdFromFilePath(iArchive.getFileName());
			MHArchive arch = getArchiveForBookId(bookId);
			if( arch==null || arch!=iArchive )
				iArchive.close();
			iArchive = null;
		}
	}
	
	/**
	 * destroy runs first, so an unregistered current archive is closed too. An archive stored
	 * under two ids is closed once for each id.
	 */
	public static void destroyAll() {
		destroy();
        synchronized (iArchives) {
        	for( Iterator<Map.Entry<String, MHArchive>> i = iArchives.entrySet().iterator();
	    		i.hasNext(); ) {
				Map.Entry<String, MHArchive> e = i.next();
				MHArchive arch = e.getValue();
				arch.close();
        	}
        	iArchives.clear();
        }
	}
	
	public abstract void open() throws Exception;
	public abstract boolean entryExists(String aEntryName);
	public abstract Object implementation();
	public abstract void lock();
	public abstract boolean tryLock();
	public abstract void unlock();
	public abstract void close();
	public abstract boolean opened();
	public abstract void unzipFileTo(String aEntryName, String aRoot) throws Exception;
	public abstract void unzipZipFileTo(String aRoot, String aExcept) throws Exception;
	public abstract void unzipStreamTo(InputStream aStream, String aRoot, String aExcept) throws IOException;
	public abstract MHUtils.MHError lastError();
	public abstract void free();
	public final String getFileName() { return iFileName; }
	public final boolean opening() {
		return iFlag.checkBits(OPENING);
	}
	
	/**
	 * Restores the archive if possible.
	 * @return true if archive has been restored
	 */
	public boolean restore() {
		// By default this reports success without doing anything.
		return true;
	}
	
	/**
	 * Streams this archive's own file into the abstract overload.
	 */
	public void unzipStreamTo(String aRoot, String aExcept) throws IOException {
		FileInputStream in = new FileInputStream(iFileName);
		unzipStreamTo(in, aRoot, aExcept);
	}
	
}
