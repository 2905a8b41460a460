/*
 * Reads and writes zip archives on top of MHArchive. Extraction runs from a raw stream or from a
 * ZipFile, which is the already open iZf when present or one opened and closed just for the call;
 * output paths are built by entryPath, which refuses '..' segments. The inner ZipArchive and
 * ZipArchiveEnumerator share the outer iZf and iCurrentEntry: nextObject selects an entry, and the
 * Unzip* methods read its time and bytes until UnzipCloseCurrentFile clears it. iLock guards
 * unzipFileTo and is exposed through lock, tryLock and unlock, and optional delegate and observer
 * hooks let unzipZipFileTo skip existing files or stop early.
 */
package net.pritenia.adaptation.ccal;

import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import junit.framework.Assert;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

public class MHZipArchive extends MHArchive
{

	public static boolean isGZipped(final byte[] data)
	{
		// Needs at least the 10-byte gzip header and the two gzip magic bytes; null or shorter
		// input gives false.
		return (data != null && data.length >= 10 && data[0] == 0x1f && data[1] == (byte) 0x8b);
	}
	
    /**
     * Inflates the whole gzip payload into memory; malformed data surfaces as an exception from
     * the stream.
     */
    public static byte[] unGZip(byte []data) throws Exception
    {
        ByteArrayInputStream    zippedIn    = new ByteArrayInputStream(data);
        GZIPInputStream         zin         = new GZIPInputStream(zippedIn);
        ByteArrayOutputStream   plainOut    = new ByteArrayOutputStream(2048);
        MHUtils.MHStream.copy(zin, plainOut);
        byte [] plain = plainOut.toByteArray();
        zippedIn.close();
        plainOut.close();
        zin.close();
        return plain;
    }

	/**
	 * Carries an entry's modification time from the reading side to the writing side in
	 * ZipAppendCurrentEntry.
	 */
	protected static class unz_file_info
	{
		long	iTime	= 0;
	}

	/**
	 * Open archive, or null while closed; open, close and UnzipOpenFile set it, and extraction
	 * methods reuse it when set.
	 */
	ZipFile	iZf			= null;
	/**
	 * Taken by unzipFileTo through tryLock and by callers through lock; being reentrant, a thread
	 * that already holds it may still call unzipFileTo.
	 */
	ReentrantLock iLock = new ReentrantLock();
	
	/**
	 * Consulted only by unzipZipFileTo, and only for files that already exist on disk.
	 */
	public ZipArchiveDelegate delegate = null;
	public ZipArchiveObserver observer = null;
	
	/**
	 * Entry chosen by ZipArchiveEnumerator.nextObject and read by ZipArchive's Unzip* methods;
	 * null when none is selected.
	 */
	private ZipEntry	iCurrentEntry	= null;

	protected MHZipArchive(String aFileName)
	{
		super(aFileName);
	}

	protected MHZipArchive()
	{
		super(null);
	}

	@Override
	public boolean opened()
	{
		return iZf != null;
	}

	@Override
	public void open() throws Exception
	{
        // Opening twice keeps the first ZipFile.
        if(iZf == null){
            iZf = new ZipFile(iFileName);
        }
	}

	@Override
	public void close()
	{
        if(iZf != null){
            try {
                iZf.close();
            } catch(Exception ignore){
            } finally {
                // Cleared even if closing failed, so opened() reports false afterwards.
                iZf = null;
            }
        }
	}

	public boolean find(String relativePathInsideZipArchive)
	{
		// False while the archive is not open.
		return entryExists(relativePathInsideZipArchive);
	}


	public boolean exists(String relativePathInsideZipArchive, String ignorePrefix)
	{
		return entryExists(relativePathInsideZipArchive);
	}

	public boolean locate(String relativePathInsideZipArchive, String ignorePrefix)
	{
		return entryExists(relativePathInsideZipArchive);
	}

	@Override
	public boolean entryExists(String relativePathInsideZipArchive)
	{
		boolean bExists = false;
		if(iZf != null){
			ZipEntry ze = iZf.getEntry(relativePathInsideZipArchive);
			if(ze != null) bExists = true;
		}
		return bExists;
	}

	@Override
	public void unzipStreamTo(InputStream aIn, String aRoot, String aExcept) throws IOException
	{
		ZipInputStream zis = null;
		// Until the zip stream wraps it, only the raw input needs closing.
		boolean bcloseJustZipInput = true;
		FileOutputStream o = null;
		try{
			zis = new ZipInputStream(new BufferedInputStream(aIn));
			bcloseJustZipInput = false;
			while(true){
					ZipEntry ze = zis.getNextEntry();
					if(ze == null) break;
					String name = ze.getName();
					// Entries are read in stream order; names starting with aExcept are skipped
					// but still consumed by closeEntry.
					if(!name.startsWith(aExcept)){
						// aRoot is joined by plain concatenation, so it must end with a separator:
						// root /data/b/ and name x/y.txt give /data/b/x/y.txt.
						String sFullName = entryPath(aRoot, name);
						if(ze.isDirectory()){
						    File dir = new File(sFullName);
						    if(!dir.exists() && !dir.mkdirs()) throw new IOException(
						    		String.format("could not create %s", sFullName));
						} else {
							long time = ze.getTime();
							// An archive need not hold entries for the folders of its files.
							File dir = new File(sFullName).getParentFile();
							if(!dir.exists() && !dir.mkdirs()) throw new IOException(
									String.format("could not create %s", dir));
							o = new FileOutputStream(sFullName);
							MHUtils.MHStream.copy(zis, o);
							o.flush();
							o.close();
							o = null;
							MHSystem.MHFile mf = new MHSystem.MHFile(sFullName);
							// Restores the entry's stored time on the extracted file.
							mf.setLastModified(time);
						}
					}
					zis.closeEntry();
			}
		} finally {
			try {
				// Closing the zip stream also closes aIn, so only one of the two is closed.
				if(bcloseJustZipInput) aIn.close();
				else zis.close();
				// Covers a copy that threw before the output file was closed.
				if(o != null) o.close();
			} catch(Exception ignore){}
		}
	}

	@Override
	public void unzipZipFileTo(String aRoot, String aExcept) throws Exception
	{
		ZipFile zip = null;
		// Reuses the open archive, or opens one just for this call and closes it in the finally
		// block.
		if(iZf != null){
			zip = iZf;
		} else {
			zip = new ZipFile(iFileName);
		}
        try {
            for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();){
                    ZipEntry ze = e.nextElement();
                    String name = ze.getName();
                    String sFullName = entryPath(aRoot, name);
                    // The delegate is asked only when the target file already exists, with the
                    // entry time passed through local2gmt; false skips the entry.
                    if(delegate != null){
                    	long tm = ze.getTime();
                    	File f = new File(sFullName);
                    	if(f.exists() && !delegate.OverWriteOperation(sFullName, MHUtils.MHDate.local2gmt(tm))){
                    		continue;
                    	}
                    }
                    if(!name.startsWith(aExcept)){
                    	// A false answer stops the whole extraction, not just this entry.
                    	if(observer != null && !observer.unpackFileStart(sFullName)){
                    		break;
                    	}
                    	try {
                    		unzipEntryTo(zip, ze, sFullName);
                    	} finally {
                    		// Finish is reported even when extracting this entry throws.
                    		if(observer != null) observer.unpackFileFinish(sFullName);
                    	}
                    }
            }
        } finally {
            try {
                if(iZf == null) zip.close();
            } catch(Exception ignore){}
        }
	}

	@Override
	public void unzipFileTo(final String sFullFileName, final String aRoot) throws Exception
	{
		// Fails at once instead of waiting when another thread holds the lock.
		if(!iLock.tryLock()) throw new IOException("Book locked");
		try{
	        ZipFile zip = null;
	        if(iZf != null){
	            zip = iZf;
	        } else {
	            zip = new ZipFile(iFileName);
	        }
	        try {
	            ZipEntry ze = zip.getEntry(sFullFileName);
	            if(ze == null){
	                String msg = String.format("could not found entry %s in %s", sFullFileName,
	                        iFileName);
	                // A missing entry is reported as a Resources.NotFoundException, not an
	                // IOException.
	                throw new Resources.NotFoundException(msg);
	            } else {
	                String name = ze.getName();
	                String sFullName = entryPath(aRoot, name);
	                unzipEntryTo(zip, ze, sFullName);
	            }
	        } finally {
	            try {
	                if(iZf == null) zip.close();
	            } catch(Exception ignore){}
	        }
		} finally {
			iLock.unlock();
		}
	}
	
	private static String entryPath(String aRoot, String aName) throws IOException {
		// Splits on both slash and backslash and rejects any '..' segment, so 'a/../b' throws
		// while 'a/b' under root /r/ gives /r/a/b.
		for(String part : aName.split("[/\\\\]")){
			if(part.equals("..")){
				throw new IOException(String.format("invalid entry name %s", aName));
			}
		}
		return aRoot + aName;
	}

	private void unzipEntryTo(ZipFile zip, ZipEntry ze, String sFullName) throws IOException {
		FileOutputStream o = null;
		MHSystem.MHFile file = null;
		try{
			File d = null;
		    if(ze.isDirectory()){
		        d = new File(sFullName);
		    } else {
		    	file = new MHSystem.MHFile(sFullName);
                // Cuts the file name off the full path to get its folder: /r/a/b.txt gives /r/a/.
                String parentPath = sFullName.substring(0, sFullName.lastIndexOf(file.getName()));
                d = new File(parentPath);
            }
            // Creates the directory entry itself, or the parent folders of a file entry.
            if(!d.exists() && !d.mkdirs())
            	throw new IOException(String.format("could not create %s", sFullName));
            if(file != null){
                long time = ze.getTime();
                o = new FileOutputStream(file);
                InputStream in = zip.getInputStream(ze);
                MHUtils.MHStream.copy(in, o);
                in.close();
                o.close(); o = null;
                // A failed time update is only logged; the extracted file is kept.
                if(!file.setLastModified(time)){
                	MHUtils.MHLog.i(this.getClass().getSimpleName(), "could not set time for " + sFullName);
                }
            }
		}finally {
            try {
                if(o != null) o.close();
            } catch(Exception ignore){}
		}
	}

	@Override
	public void free()
	{
	}

	@Override
	public MHUtils.MHError lastError()
	{
		return null;
	}

    public static interface ZipArchiveDelegate {
        /**
         * Called by unzipZipFileTo method.
         * @param aPathToSave Full path including file name.
         * @param aFileDate Zip file time converted to Java time using MHDate, in GMT time.
         * @return False to skip deflating this file, true to deflate and replace it if it existed already.
         */
        public boolean OverWriteOperation(String aPathToSave, long aFileDate);
    }

    public interface ZipArchiveObserver {
    	/**
    	 * Called before unzipping a file in the archive.
    	 * @param aFileName Full path to a file.
    	 * @return If false, operation is aborted.
    	 */
    	public boolean unpackFileStart(String aFileName);
    	/**
    	 * Called for each entry whose unpackFileStart returned true, after its extraction ends
    	 * either way.
    	 */
    	public void unpackFileFinish(String aFileName);
    }
	
	/**
	 * Zip writer on its own output streams, plus readers that use the outer iZf and iCurrentEntry;
	 * reading needs UnzipOpenFile and an enumerator step before UnzipCurrentFile.
	 */
	public class ZipArchive
	{
		ZipOutputStream _zipFile = null;
		FileOutputStream iOs = null;
		
		public boolean ZipOpenFile2(String zipFile)
		{
			boolean bOK = false;
			// Must not be called while a previous zip is still open for writing.
			Assert.assertTrue("_zipFile must be NULL when opening zip ZipOpenFile2",
					_zipFile == null);
			try {
				// A zip stream is written from the start, so an existing file is replaced.
				iOs = new FileOutputStream(zipFile);
				_zipFile = new ZipOutputStream(iOs);
				bOK = true;
			} catch(Exception ignore){
				MHUtils.MHLog.i(this.getClass().getSimpleName(), ignore.getLocalizedMessage());
				// Releases the file stream when the zip stream could not be built.
				MHUtils.closeNignoreException(iOs);
				_zipFile = null;
			}
			if(bOK) bOK = _zipFile != null;
			return bOK;
		}
		
		public boolean ZipIsOpen(){
			return _zipFile != null;
		}
		
		/**
		 * Writes one complete entry with the given time; needs a successful ZipOpenFile2 and
		 * returns false on any write failure.
		 */
		public boolean ZipAddData(byte [] data, unz_file_info unzInfo, String fileInZip)
		{
			boolean bOK = false;
			
			ZipEntry entry = new ZipEntry(fileInZip);
			entry.setTime(unzInfo.iTime);
			try {
				_zipFile.putNextEntry(entry);
				_zipFile.write(data);
				_zipFile.closeEntry();
				bOK = true;
			} catch (Exception ignore) {
				MHUtils.MHLog.i(this.getClass().getSimpleName(), ignore.getLocalizedMessage());
			}
			return bOK;
		}

		/**
		 * Copies the current entry of updateZip's outer archive into this zip under entryName,
		 * using time tm when it is nonzero.
		 */
		public boolean ZipAppendCurrentEntry(String entryName, ZipArchive updateZip,
				unz_file_info unzInfo, long tm)
		{
			boolean bOK = true;
			
			if(!updateZip.UnzipCurrentFileInfo(unzInfo)){
				bOK = false;
				// The current entry is cleared on every path.
				updateZip.UnzipCloseCurrentFile();
			} else {
				// Names ending in '/' or '\' are folders: nothing is written and the copy counts
				// as successful; entryName must not be empty.
				if(entryName.charAt(entryName.length() - 1) != '/'
						&& entryName.charAt(entryName.length() -1 ) != '\\'){
					byte [] data = updateZip.UnzipCurrentFile();
					updateZip.UnzipCloseCurrentFile();
					if(tm != 0) unzInfo.iTime = tm;
					if(data != null){
						if(!ZipAddData(data, unzInfo, entryName)){
							bOK = false;
						}
					} else {
						bOK = false;
					}
				} else {
					updateZip.UnzipCloseCurrentFile();
				}
			}
			return bOK;
		}

		public boolean ZipCloseFile2()
		{
			// Repeated calls do nothing and still return true.
			if(_zipFile != null){
				MHUtils.closeNignoreException(_zipFile);
				MHUtils.closeNignoreException(iOs);
				_zipFile = null;
				iOs = null;
			}
			return true;
		}

		public boolean UnzipOpenCurrentFile()
		{
			// Only reports whether an entry is selected; nothing is opened.
			return iCurrentEntry != null;
		}

        public boolean UnzipOpenFile(String zipFile)
        {
            boolean bOK = false;
            // Refuses a second archive while one is open.
            Assert.assertTrue("_unzFile must be NULL when opening zip UnzipOpenFile",
                    iZf == null);
            try {
                // Replaces the archive path used by open and by later extraction calls.
                iFileName = zipFile;
                open();
                bOK = true;
            } catch(Exception ignore){
            	MHUtils.MHLog.i(this.getClass().getSimpleName(), ignore.getLocalizedMessage());
                iZf = null;
            }
            return bOK;
        }

		public boolean UnzipIsOpen()
		{
			return iZf != null;
		}

		public boolean UnzipCurrentFileInfo(unz_file_info fileinfo)
		{
			boolean bOK = false;
			if(iCurrentEntry != null){
				fileinfo.iTime = iCurrentEntry.getTime();
				bOK = true;
			}
			return bOK;
		}

		/**
		 * Reads the whole selected entry into memory; null when no entry is selected or reading
		 * failed.
		 */
		public byte[] UnzipCurrentFile()
		{
			byte [] result = null;
			if(iCurrentEntry != null){
				ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
				boolean bOK = false;
				InputStream in = null;
				try {
					in = iZf.getInputStream(iCurrentEntry);
					MHUtils.MHStream.copy(in, out);
					bOK = true;
				} catch (Exception ignore) {
					MHUtils.MHLog.i(this.getClass().getSimpleName(), ignore.getLocalizedMessage());
				} finally {
					MHUtils.closeNignoreException(in);
				}
				if(bOK){
					result = out.toByteArray();
				}
			}
			return result;
		}

		public boolean UnzipCloseCurrentFile()
		{
			// Only clears the selection; the archive stays open.
			iCurrentEntry = null;
			return true;
		}

		public boolean UnzipCloseFile()
		{
            close();
			return true;
		}
	}

	/**
	 * Walks the entries of the open archive in ZipFile order; the archive must stay open while it
	 * is used.
	 */
	public class ZipArchiveEnumerator
	{
		Enumeration	iE	= null;

		public ZipArchiveEnumerator()
		{
			Assert.assertTrue("zip file must be open to iterate", iZf != null);
			iE = iZf.entries();
		}

		public String nextObject()
		{
			String s = null;
			if(iE.hasMoreElements()){
				// Also selects the entry for the Unzip* methods; at the end the selection is
				// cleared and null is returned.
				iCurrentEntry = (ZipEntry)iE.nextElement();
				s = iCurrentEntry.getName();
			} else {
				iCurrentEntry = null;
			}
			return s;
		}
	}

	@Override
	public void lock()
	{
		iLock.lock();
	}

	@Override
	public boolean tryLock()
	{
		return iLock.tryLock();
	}

	@Override
	public void unlock()
	{
		iLock.unlock();
	}

	@Override
	public Object implementation()
	{
		// Returns the archive itself as its implementation object.
		return this;
	}

}
