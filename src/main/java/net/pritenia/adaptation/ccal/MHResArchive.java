/*
 * Archive whose content is read from the app's assets folder under iFileName instead of a zip
 * file: extraction copies from assets, while opening, closing, locking and freeing do nothing.
 */
package net.pritenia.adaptation.ccal;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

public  class MHResArchive
   extends MHArchive
{

   public MHResArchive(String aFileName) {
      super(aFileName);
   }

   @Override
   public void open()
            throws Exception
   {

   }
   
   @Override
   public boolean opened()
   {
      return true;
   }

   @Override
   public void close()
   {
   }

   @Override
   public boolean entryExists(String relativePathInsideZipArchive)
   {
      // Always false, so single entries are never reported as present.
      return false;
   }

   @Override
   public void unzipStreamTo(InputStream aIn, String aRoot,
                             String aExcept) throws IOException
   {
      // Stream extraction always fails through a JUnit assertion error.
      Assert.assertTrue("Not supported", false);
   }

   @Override
   public void unzipZipFileTo(String aRoot, String aExcept)
                                          throws Exception
   {
      // E.g. iFileName 'b12.zip' gives bookId 'b12'; a name without '.zip' makes indexOf return
      // -1, and substring then throws.
      String bookId = iFileName.substring(0,iFileName.indexOf(".zip"));
      String assetsDir = iFileName + "/" + MHUrlBuilder.getFolderNameFor(bookId);
      
      MHSystem.MHResources.recursiveCopyDirFromAssetsTo(assetsDir, aRoot, aExcept);
   }

   @Override
   public void unzipFileTo(String sFullFileName, String aRoot)
                                                 throws Exception
   {
      // Keeps the entry's directory with its trailing slash: 'img/a.png' under aRoot '/x/' gives
      // '/x/img/'; an entry without a slash gives aRoot itself.
      String targetDir = aRoot + sFullFileName.substring(0, sFullFileName.lastIndexOf("/") + 1);
      MHSystem.MHResources.copyFileFromAssetsTo(iFileName + "/" + sFullFileName, targetDir);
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

   @Override
   public void lock()
   {
      
   }

   @Override
   public boolean tryLock()
   {
      // Reports success without taking any lock.
      return true;
   }

   @Override
   public void unlock()
   {
      
   }

   @Override
   public Object implementation()
   {
      return null;
   }
}
