/*
 * Runs a background task that keeps an annotations database of the notes found in unpacked book
 * HTML pages. On start, runTask opens the database, fills it from every book directory under the
 * unpack root if its file does not exist yet, and then runs a message looper. The static
 * updateWith and deleteIndexForBookId post work to that looper through AnnotationsHandler, which
 * calls insertUpdate or deleteRowsForBookId on the task's thread. The database handle is a static
 * field, read by annotationSql() callers, and is only set while runTask is running. stopTask
 * cancels the flag, wakes the looper and posts MSG_STOPLOOPER so the loop ends and the database is
 * closed.
 */
package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.drm.SecurityProvider;

public class AnnotationsThread extends MHServiceBinder.MHRunServiceWithCallback {
	
	/**
	 * Message codes posted through sendMHMessageWithData and dispatched in
	 * AnnotationsHandler.handleMHMessage.
	 */
	public static final int INSERT_UPDATE_INDEX = 339;
	public static final int DELETE_INDEX_FOR_BOOKID = 340;
	
	/**
	 * Static so annotationSql() can reach the open database; it is created at the start of runTask
	 * and closed and cleared at its end, so it is null whenever no task is running.
	 */
	private static AnnotationsSql iAnnotationsSql = null;
	
	/**
	 * Reused parser; insertFrom loads each page into it, and callers reset its content to null
	 * after a batch so the last page is not kept.
	 */
	private MHHtml iMHHtml = null;
	private SecurityProvider iSecurityProvider = null;
	
	private AnnotationsHandler iAnnotationsHandler = null;

	/**
	 * The assertion requires that no earlier task still holds the static database, since runTask
	 * would otherwise replace it.
	 */
	public AnnotationsThread(MHSystem.MHHandler aTaskCallback, int aId) {
		super(aTaskCallback, aId);
		
		Assert.assertTrue("iAnnotationsSql must be null", iAnnotationsSql == null);
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	public static String annotationDbFullFileName() {
		return String.format("%s%s", MHUrlBuilder.getPersistentStoreDirPath(), "annotationsDB.sql");
	}
	
	public static AnnotationsSql annotationSql() {
		return iAnnotationsSql;
	}
	
	/**
	 * Looks up the running task by its resource id; this may return null, in which case the static
	 * helpers drop their request.
	 */
	public static AnnotationsThread annotationsThread() {
		return (AnnotationsThread)MHBackgroundService.MHLauncher.serviceBinder().findRunIntf(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD);
	}
	
	public static void deleteIndexForBookId(String aBookId) {
		AnnotationsThread at = annotationsThread();
		if(at!=null) {
			at.sendMHMessageWithData(DELETE_INDEX_FOR_BOOKID, aBookId);
		}
	}
	
	/**
	 * Removes every row stored for the book and returns the count reported by AnnotationsSql;
	 * errors are logged and give 0.
	 */
	private long deleteRowsForBookId(String aBookId) {
		long rv = 0L;
		
		try {
			rv = iAnnotationsSql.deleteRowsForBookId(aBookId);
		} catch (Exception e) {
			MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
		}
		
		return rv;
	}
	
	/**
	 * Parses the page, collects the notes tied to its absolute path and builds a summary of at
	 * most 128 characters from them, ending each note with a period. A note that no longer fits is
	 * cut to leave room for "...": with 128 free, a 200-character note becomes its first 125
	 * characters plus "...". With updateOrInsert the row is inserted or updated, and a page with
	 * no notes has its row deleted; otherwise only a plain insert is done, as for a fresh
	 * database. Returns the result of insertOrUpdateRow, or 0 on the other paths.
	 */
	private long insertFrom(String content, String aRelativePath, boolean updateOrInsert) throws Exception {
		long rv = 0L;
		
		if(iMHHtml ==null) {
			iMHHtml = new MHHtml();
		}
		
		iMHHtml.setCurrentHtml(content);

		String part = MHUrlBuilder.getRootUnpackDir() + aRelativePath; 
		
		Vector< String > vr = iMHHtml.getAllRelatedNotesTo(part);
		if(vr !=null && vr.size()>0) {
			String title = iMHHtml.getTitle();
			
			final int maxLen = 128;
			final int trimSize = 3; // for "..."
			// room left in the buffer, as computed before the last note was appended
			int len = maxLen;
			StringBuffer sb = new StringBuffer(maxLen);
			for (String s : vr) {
				len = maxLen - sb.length();
				if(len > trimSize) {
					if(s.length() < len) {
						sb.append(s);
						
						if(s.length()>0 && s.charAt(s.length()-1) != '.') {
							sb.append('.');
						}
					} else {
						sb.append(s.substring(0, len-trimSize) + "...");
						break;
					}
				} else {
					break;
				}
			}
			// Example: one note "See map" leaves len at 128, so a 200-character description is cut
			// to 125 characters plus "..." and appended after "See map.".
			if(len >= 13) {
				String desc = iMHHtml.getDescription();
				
				if(desc.length()<len) {
					sb.append(desc);
				} else {
					sb.append(desc.substring(0, len-trimSize) + "...");
				}
			}
			
			if(updateOrInsert == true) {
				rv = iAnnotationsSql.insertOrUpdateRow(aRelativePath, title!=null?title:"No Title", sb.length()>0?sb.toString():"", vr);
			} else {
				iAnnotationsSql.insertRow(aRelativePath, title!=null?title:"No Title", sb.length()>0?sb.toString():"", vr);
			}
		} else {
			if(updateOrInsert) {
				iAnnotationsSql.deleteRow(aRelativePath);
			}
		}
		
		return rv;
	}
	
	/**
	 * Turns a page URL into the path stored in the database: the fragment is dropped and the path
	 * is cut to start at the book directory matched by the pattern. For example,
	 * ".../com.pritenia.books.abc_revision_2/html/ch1.html#p3" gives
	 * "com.pritenia.books.abc_revision_2/html/ch1.html". URLs without a book directory are
	 * ignored.
	 */
	private void insertUpdate(String aContent, String aUrl) {

		int hashPos = aUrl.lastIndexOf('#');
		if (hashPos != -1) {
			aUrl = aUrl.substring(0, hashPos);
		}

		Pattern p = Pattern.compile("com\\.pritenia\\.books\\.[0-9a-zA-Z]+_revision_[0-9a-zA-Z_]+");
		Matcher mtchr = p.matcher(aUrl);
		
		if(mtchr.find()) {
			// path relative to the unpack root, starting at the book directory
			int pos = mtchr.start();
			String part = aUrl.substring(pos); 
			
			try {
				// An empty string means the caller had no page text, so the page is read from disk
				// through SecurityProvider, keyed by the book's short id; null content is passed
				// on as is.
				if(aContent != null && aContent.length() == 0) {
					if(iSecurityProvider == null) {
						iSecurityProvider = new SecurityProvider();
					}
					// mtchr.end() - pos is the match length, so this is only the book directory
					// name.
					String book = part.substring(0, mtchr.end() - pos);
					aContent = iSecurityProvider.readFrom(MHUrlBuilder.filePathFromUrl(aUrl), MHUrlBuilder.shortBookIDFor(book));
				}
				insertFrom(aContent, part, true);
			} catch (Exception e) {
				MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
			}
			
			// Clears the parser's page even after a failure, so page text is not held between
			// messages.
			if(iMHHtml!=null) {
				iMHHtml.setCurrentHtml(null);
			}
		}
	}

	/**
	 * Builds the database only when its file is missing. Every directory under the unpack root
	 * whose name matches the book pattern has its html subfolder walked, with the database locked
	 * for the whole batch. A failing book is logged and skipped. Always returns true.
	 */
	private boolean populateDb() {
		boolean rv = true;
		
		if(!iAnnotationsSql.dbFileExists()) {
			String rootDir = MHUrlBuilder.getRootUnpackDir();
			File rootFile = new File(rootDir);
			File[] fileList = rootFile.listFiles(new MHSystem.RegexFileFilter("com\\.pritenia\\.books\\.[0-9a-zA-Z]+_revision_[0-9a-zA-Z_]+"));
			// No folder yet, before the first book is installed, holds no books.
			if (fileList == null)
				fileList = new File[0];

			iAnnotationsSql.lock();
			for (File f : fileList) {
				String htmlDir = MHUtils.MHString.stringByAppendingPathComponent(f.getAbsolutePath(), "html");
				
				File htmlFile = new File(htmlDir);
				try {
					processFile(htmlFile, f.getName());
				} catch (Exception e) {
					MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
				}
			}
			iAnnotationsSql.unlock();
			
			// Drops the provider and the parsed page once the batch is done; both are recreated on
			// demand.
			iSecurityProvider = null;
			if(iMHHtml!=null) {
				iMHHtml.setCurrentHtml(null);
			}
		}
		
		return  rv;
	}
	
	/**
	 * Walks a book's html tree depth first. Each .html file is read through SecurityProvider with
	 * the book's short id and inserted with a path starting at the book directory name, such as
	 * "com.pritenia.books.abc_revision_2/html/a/b.html". A failure in one child is logged and the
	 * walk continues.
	 */
	private void processFile(File aFile, String aBookName) throws Exception {
		String content = null;
		String filePath = aFile.getName();
		
		if(aFile.isDirectory()) {
			File[] fileOrDirList = aFile.listFiles(new MHSystem.NoMtFilter());
			for (File f : fileOrDirList) {
				if(!f.getName().matches("^\\.\\.?$")) {
					try {
						processFile(f, aBookName);
					} catch (Exception e) {
						MHUtils.MHLog.i(getClass().getSimpleName(), e.getLocalizedMessage());
					}
				}
			}
		} else {
			if(filePath.endsWith(".html")) 
			{
				if(iSecurityProvider == null) {
					iSecurityProvider = new SecurityProvider();
				}
		    	content = iSecurityProvider.readFrom(aFile.getAbsolutePath(), MHUrlBuilder.shortBookIDFor(aBookName));
		    	
		    	if(content != null) {
					int pos = aFile.getAbsolutePath().indexOf(aBookName);
					insertFrom(content, aFile.getAbsolutePath().substring(pos), false);
		    	}
			}
		}
	}

	/**
	 * Posts a page to be reindexed on the task thread; content and URL travel in a map under "a1"
	 * and "a2", the keys the handler reads. Pass "" as content to have the page read from disk.
	 */
	public static void updateWith(String aContent, String aUrl) {
		AnnotationsThread at = annotationsThread();
		if(at!=null) {
			Map<String, Object> mo = new HashMap<String, Object>(2);
			mo.put("a1", aContent);
			mo.put("a2", aUrl);
			at.sendMHMessageWithData(INSERT_UPDATE_INDEX, mo);
		}
	}
		
	@Override
	public void runTask(int id, MHUtils.MHBundle inputBundle) throws Exception {
		if(iThreadCtrlFlag.stopNotifySent()) {
			return;
		}
		
		// The database is opened on the task's own thread and closed after the loop below.
		iAnnotationsSql = new AnnotationsSql(AnnotationsThread.annotationDbFullFileName());
		
		if(populateDb()) {
			MHSystem.MHThread.currentMHThread().createLooper();
			
			// The handler is published under the flag's lock, which sendMHMessageWithData and
			// stopTask also take, so they see either null or a ready handler; messages sent before
			// this point are dropped.
			iThreadCtrlFlag.lock();
			iAnnotationsHandler = new AnnotationsHandler(this);
			iThreadCtrlFlag.unlock();
			
			// runLooper returns once MSG_STOPLOOPER exits the looper; the loop re-enters it until
			// cancel() has been called.
			while(!iThreadCtrlFlag.cancelled()) {
				MHSystem.MHThread.currentMHThread().runLooper();
			}
		}
		
		iAnnotationsSql.close();
		iAnnotationsSql = null;
		
		signalFinished();
		iThreadCtrlFlag.stopNnotify();
	}
	
	/**
	 * Does nothing before the handler exists, for instance while the database is still being
	 * populated.
	 */
	public void sendMHMessageWithData(int aWhat, Object aObject) {
		
		iThreadCtrlFlag.lock();
		if(iAnnotationsHandler != null) {
			MHSystem.MHMessage msg = iAnnotationsHandler.obtainMHMessage(aWhat, aObject, 0);
			iAnnotationsHandler.sendMHMessage(msg);
		}
		iThreadCtrlFlag.unlock();
	}
	
	@Override
	public boolean stopTask() {
		iThreadCtrlFlag.cancel();

		// kick LooperThread Looper in wait of any message
		wakeup();
		
		iThreadCtrlFlag.lock();
		if(iAnnotationsHandler != null) {
			// AnnotationsHandler treats MSG_STOPLOOPER as the request to exit the looper.
			iAnnotationsHandler.sendEmptyMHMessage(MHSystem.MSG_STOPLOOPER);
		}
		iThreadCtrlFlag.unlock();
		
		return super.stopTask();
	}

	/**
	 * Runs on the task thread and calls back into its parent; it always returns false.
	 */
	public static class AnnotationsHandler extends MHSystem.MHHandler {

		AnnotationsThread iParent;
		
		public AnnotationsHandler(AnnotationsThread aParent) {
			iParent = aParent;
		}

		@Override
		public boolean handleMHMessage(MHSystem.MHMessage aMsg) {
			switch(aMsg.what()) {
			case INSERT_UPDATE_INDEX:
				Map<String, Object> data = aMsg.getData();
				if(data != null) {
					Object content = data.get("a1");
					Object url = data.get("a2");
					// Content may be null but the URL must be a String; other payloads are
					// ignored.
					if((content==null || content instanceof String) && url instanceof String) {
						iParent.insertUpdate((String)content, (String)url);
					}
				}
				break;
				
			case DELETE_INDEX_FOR_BOOKID:
				Object bookId = aMsg.getObj();
				if(bookId instanceof String) {
					iParent.deleteRowsForBookId((String)bookId);
				}
				break;
				
			case MHSystem.MSG_STOPLOOPER:
				MHSystem.MHThread t = MHSystem.MHThread.currentMHThread();
				t.exitLooper();
				break;
				
			default: break;
			}
			
			return false;
		}
	}
	
}
