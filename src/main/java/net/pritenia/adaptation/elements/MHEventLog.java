package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.sal.MHSystem;

/*
 * On app init start MHEventLog.start(filePath,userId).
 *  It will save in memory itself
 *  
 *  But call MHEventLog.stop() to prevent leaks after the last line is added
 * 
 * how it works:
 *  MHUsageEvent - represents simple event (i.e. launch, page access, etc..)
 *  MHEventLog - singleton storage of events waiting to be stored to disk. 
 *  MHWorker - loop waiting for the log lines and storing them on disk
 *  
 * format of the log - CSV like:
 *    
 * USAGE,userID,time_when,event_kind[,...]
 */

public class MHEventLog
{
	public static String iDeviceId="Anonymous";
	protected static MHEventLog iEventLog=null;
	protected MHWorker iMHWorker=null;
	
	/**
	 * The worker is woken only when more than two events are queued, i.e. on the third, so fewer
	 * stay in memory until then or until cancel().
	 */
	private static final int LINE_LIMIT=2;
	
	// MHUsageEvent format (FORMAT) and meaning (members)
	public static class MHUsageEvent
	{
		 protected final static String USAGE_LINE_ID="USAGE";

		public String toString()
		{
			// Calendar months are zero-based, hence +1. Locale.UK keeps the digits ASCII.
			String date=String.format(Locale.UK,"%d:%02d:%02d:%02d:%02d:%02d",iTime.get(Calendar.YEAR),iTime.get(Calendar.MONTH)+1,
												                              iTime.get(Calendar.DATE),iTime.get(Calendar.HOUR_OF_DAY),
												                              iTime.get(Calendar.MINUTE), iTime.get(Calendar.SECOND));

			return(String.format(FORMAT,iUserId,date));
		}
		final static String FORMAT="USAGE"+",%s,%s";
		
		GregorianCalendar iTime=new GregorianCalendar();
	}

	// Page Access USAGE
	public static class MHPageAccessEvent extends MHUsageEvent
	{
		public MHPageAccessEvent(String aBookId,String aResource)
		{
			iBookId=aBookId;
			// Commas would split the CSV field.
			iResource=aResource.replaceAll(",",";");
		}
		public String toString()
		{
			// e.g. "USAGE,<user>,<time>,ACCESS,<book>,<resource>".
			return(String.format(FORMAT,super.toString(),iBookId,iResource));
		}

		String iBookId=null;
		String iResource=null;
		final static String FORMAT="%s,ACCESS,%s,%s";
	}


	// Launch USAGE 
	public static class MHLaunchEvent extends MHUsageEvent
	{
		public MHLaunchEvent()
		{
			super();
		}
		public String toString()
		{
			return(String.format(FORMAT,super.toString()));
		}
		final static String FORMAT="%s,LAUNCH";
	}

	// Contructor and singleton init and uninit
	public static boolean exists()
	{
		return(iEventLog!=null);
	}

	protected static String iUserId=null;

	protected String iFilePath;

	protected MHEventLog(String aFilePath,String aUserId)
	{
		// Only one instance may exist; stop() must clear it before start() is called again.
		Assert.assertTrue(iEventLog==null);
		try
		{
			iDeviceId=MHSystem.deviceUUID();
			// The user id defaults to the device id. A SecurityException leaves it null, so no
			// worker is started.
			iUserId=(aUserId==null)?iDeviceId:aUserId;
		}
		catch( SecurityException ex)
		{}
		iEventLog=this;
		iFilePath=aFilePath;
		start();
	}
	
	public static void start(String aFilePath,String aUserId)
	{
		new MHEventLog(aFilePath,aUserId);
	}

	private void start()
	{
		if(iUserId!=null)
		{
			iMHWorker=new MHWorker();
			Thread thread=new Thread(iMHWorker,"MHEventLog");
			thread.start();
		}
	}

	public static void startWorker()
	{
		if((iEventLog!=null) && (iEventLog.iMHWorker==null))
		{
			iEventLog.start();
		}
	}
	public static void stop()
	{
		if(iEventLog!=null)
		{
			// cancel() blocks until the worker has written pending lines and exited.
			if(iEventLog.iMHWorker!=null)
				iEventLog.iMHWorker.cancel();
			iEventLog=null;
		}
	}
	
	static void storeUserId() throws Exception
	{
		if(iUserId!=null)
		{
			// The file is overwritten, not appended. iFilePath must end with a separator, as for
			// usage.log.
			FileOutputStream out=new FileOutputStream(iEventLog.iFilePath+"uid");
			try
			{
				MHUtils.MHStream.appendStringTo(iUserId,out); // store user id on disk
			}
			finally
			{
				MHUtils.closeNignoreException(out);
			}
		}
	}

	public static String userId()
	{
		// Only an id containing '@' is reported; otherwise an empty string.
		return(((iUserId!=null) && (iUserId.indexOf('@',0)>=0))?iUserId:"");
	}
	

	public static void setUserId(String aUserId)
	{
		iUserId=aUserId;
		try
		{
			// Failures, including having no running log, are ignored.
			storeUserId();
		}
		catch( Exception ex)
		{}
	}

	// Usage logger API
	public static void log(MHUsageEvent aMHUsageEvent)
	{
		// Events are dropped when there is no log or no worker; without an open stream they wait
		// for the worker, which opens it again.
		if(iEventLog!=null && iEventLog.iMHWorker!=null)
		{		
			synchronized(iEventLog.iLines)
			{
				iEventLog.iLines.add(aMHUsageEvent);
				if(iEventLog.iLines.size()>LINE_LIMIT)
				{
					iEventLog.iLines.notify(); 
				}
			}
		}
	}
	
	// private usage data members
	private Vector<MHUsageEvent> iLines=new Vector<MHUsageEvent>();
	/**
	 * Called after each flushed batch; does nothing here.
	 */
	protected void done() {}

	public class MHWorker implements Runnable
	{
		public FileOutputStream iOut=null;
		public long iOutOffset=0;
		
		private MHUtils.MHThreadCtrlFlag iThreadCtrlFlag=new MHUtils.MHThreadCtrlFlag();

		public MHWorker()
		{
			try
			{
				openStream();
			}
			catch(IOException ex)
			{
			}
		}
		
		void readUserId()
		{
			try
			{
				FileInputStream in=new FileInputStream(iEventLog.iFilePath+"uid");
				String uid=MHUtils.MHStream.stringFrom(in);
				MHUtils.closeNignoreException(in);
				if(uid!=null)
					iUserId=uid;
			}
			catch(Exception ex)
			{
			}
		}
		
		public String filePathName()
		{
			return iFilePath+"usage.log";
		}
		
		public void openStream() throws IOException
		{
			File dir=new File(iFilePath);
			if(!dir.exists())
			{
				if(!dir.mkdirs())
				{
					throw(new IOException("failed to create dir "+iFilePath));
				}
			}
			File f=new File(filePathName());
			// Appending, so the offset starts at the existing file length.
			iOutOffset=f.length();
			iOut=new FileOutputStream(f,true);		
		}
		
		@SuppressWarnings("unchecked")
		public void run()
		{
			while(!iThreadCtrlFlag.cancelled())
			{
				try
				{
					// An id stored on disk replaces the in-memory one, on each restart of the
					// outer loop.
					readUserId();
					// After a cancel, events queued during the last write are still written.
					while(!iThreadCtrlFlag.cancelled() || !iLines.isEmpty())
					{
						Vector<MHUsageEvent> lines;
						synchronized(iLines)
						{
							// cancel() sets its flag before it notifies under this lock, so a cancel
							// that came before this point is seen here and not waited for.
							if(!iThreadCtrlFlag.cancelled())
								MHUtils.waitNignoreException(iLines,-1); // wait until notified that lines can be stored
							// The batch is copied and the queue cleared under the lock, so log()
							// is not held up by the disk writes below.
							lines=(Vector<MHUsageEvent>)iLines.clone(); // get all pending lines
							iLines.clear();
							
							if(iMHWorker.iOut==null)
							{
								openStream();
							}
						}

						for(MHUsageEvent evnt:lines)
						{
							String line=evnt.toString();
							byte []b=line.getBytes();
							
							iOut.write(b); // write line to file
							iOutOffset+=b.length;
							
							iOut.write(MHConstants.CR_LF);
							iOutOffset+=MHConstants.CR_LF.length;
						}

						iOut.flush();
						done();

						lines.clear();
					}
				}
				catch(IOException ex)
				{
					// After an I/O error the stream is closed and reopened on the next pass after
					// 500 ms; the batch being written is not queued again.
					MHUtils.closeNignoreException(iOut);
					iOut=null;
					try
					{
						Thread.sleep(500);
					}
					catch(InterruptedException iex)
					{}
				}
			}

			MHUtils.closeNignoreException(iOut);
			iOut=null;
			// Releases cancel(), which waits for this.
			iThreadCtrlFlag.stopNnotify();
		}
		
	    public void cancel()
	    {
	    	iThreadCtrlFlag.cancel();
	    	synchronized(iLines)
	    	{
	    		iLines.notify();
	    	}
	    	iThreadCtrlFlag.waitIfnotStopped();
	    }
	}	
}
