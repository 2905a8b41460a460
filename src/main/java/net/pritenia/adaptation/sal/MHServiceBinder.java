/*
 * Keeps a registry from task id to MHRunServiceIntf for the background service and hands
 * in-process clients a binder to reach it. MHRunServiceWithCallback adds a thread-control flag and
 * a list of handlers that receive the finished signal, custom signals and error bubbles.
 * MHConnection binds to the service and passes the binder to a listener once the system connects.
 * A task must be registered with setRunIntf before its id is started, because the service's worker
 * looks it up by id.
 */
package net.pritenia.adaptation.sal;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.uial.MHWidget;

@SuppressLint("UseSparseArrays")
public class MHServiceBinder extends Binder {

	public MHServiceBinder(MHBackgroundService aSrv) {
		iSrv = aSrv;
	}

	public MHBackgroundService getService() {
		return iSrv;
	}

	public interface MHRunServiceIntf {
		void onException(Exception e);
		public void runTask(int aTaskId, MHUtils.MHBundle aBundle) throws Exception;
		public boolean stopTask();
		public void stopTaskInBackground();
		public boolean isRunning();
		public String getLabel();
		public int getNotificationLayoutId();
		public String getParentControllerClassName();
	}

	public static abstract class MHRunServiceWithCallback implements MHRunServiceIntf{
		/**
		 * Capacity 2 only preallocates, and more handlers can be added later. A null callback is
		 * skipped, so the list never holds null.
		 */
		public MHRunServiceWithCallback(MHSystem.MHHandler aCallback, int aSignalFinished) {
			iCallbacks = new Vector<MHSystem.MHHandler>(2);
			if(aCallback != null) {
				iCallbacks.add(aCallback);
			}
			iSignalFinished = aSignalFinished;
		}
		public void setCallback(MHSystem.MHHandler aCallback) {
			if(aCallback == null) {
				MHUtils.MHLog.i(this.getClass().getSimpleName(), "aCallback cannot be nil - ignored");
				return;
			}
			synchronized(iCallbacks) {
				// Duplicates are ignored, so a handler registered twice still gets one message per
				// signal.
				if(iCallbacks.indexOf(aCallback) == -1) {
					iCallbacks.add(aCallback);
				}
			}
		}
		public void clearCallback(MHSystem.MHHandler aCallback) {
			synchronized(iCallbacks) {
				iCallbacks.remove(aCallback);
			}
		}
		/**
		 * Running means the control flag is not stopped; a task stays running after cancel until
		 * the flag is stopped.
		 */
		public boolean isRunning() {
			return ! iThreadCtrlFlag.stopped();
		}

		public boolean isBeingStopped() {
			// True in the window between cancel and the task actually stopping.
			return iThreadCtrlFlag.cancelled() && isRunning();
		}

		public int getNotificationLayoutId() {
			return 0;
		}
		public String getParentControllerClassName() {
			return null;
		}
		// Disallow more than one background task of each kind.
		public boolean startOneTaskOnly() {
			// The check and the start happen under one lock on the flag, so of two concurrent
			// start requests only one sees stopped and wins.
			synchronized (iThreadCtrlFlag) {
				if(iThreadCtrlFlag.stopped()) {
					iThreadCtrlFlag.start();
					return true;
				}
			}
			return false;
		}
		/**
		 * Cancels at once, then hands the blocking stopTask to MHBackgroundTask so the caller does
		 * not wait. A repeat call while stopping, or after the task stopped, does nothing.
		 */
		public void stopTaskInBackground() {
			if(isBeingStopped() || ! isRunning()) {
				return;
			}
			iThreadCtrlFlag.cancel();
			MHBackgroundTask.createNExecute(this, "stopTask", null);
		}
		public boolean stopTask() {
			// Sends cancel and waits on the flag; always returns true.
			iThreadCtrlFlag.sendCancelNWait();
			return true;
		}
		public void onException(Exception e) {
			String str = e.getLocalizedMessage();
			// A null message falls back to the exception's simple class name.
			if(str == null) {
				str = e.getClass().getSimpleName();
			}
			displayBubbleViaCallback(str);

			// Handlers get the finished signal first; then the flag is stopped and its waiters
			// notified, letting startOneTaskOnly accept the next run.
			signalFinished();
			iThreadCtrlFlag.stopNnotify();
		}
		public void signalFinished() {
			signalViaCallback(iSignalFinished, null /*aParams*/, 0 /* aInt */);
		}
		public void signalViaCallback(int aSignal, Object aParams, int aInt) {
			synchronized(iCallbacks) {
				for(MHSystem.MHHandler h : iCallbacks) {
					// Each handler builds and receives its own message.
					MHSystem.MHMessage m = h.obtainMHMessage(aSignal, aParams, aInt);
					h.sendMHMessage(m);
				}
			}
		}

		public void displayBubbleViaCallback(String aText) {
			synchronized(iCallbacks) {
				for(MHSystem.MHHandler h : iCallbacks) {
					// Only the first handler on the UI thread shows the bubble, so the text
					// appears once; with no such handler nothing is shown.
					if(h.onUIThread()) {
						MHWidget.MHBubble.showTextVia(aText, h);
						break;
					}
				}
			}
		}
		protected MHUtils.MHThreadCtrlFlag iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		protected Vector<MHSystem.MHHandler> iCallbacks = null;
		protected int iSignalFinished;

		public void wakeup() {
			iThreadCtrlFlag.wakeup();
		}
	};

    private HashMap<Integer,MHRunServiceIntf> iRunIntfs = new HashMap<Integer,MHRunServiceIntf>();
    public void setRunIntf(int aId, MHRunServiceIntf aRunIntf) {
    	synchronized (iRunIntfs) {
    		iRunIntfs.put(aId, aRunIntf);
		}
    }
    /**
     * stopTask runs after the lock is released, so a task that blocks while stopping does not hold
     * up other registry calls.
     */
    public MHRunServiceIntf removeRunIntf(int aId) {
    	MHRunServiceIntf rtn;
    	synchronized (iRunIntfs) {
    		rtn = iRunIntfs.get(aId);
    		iRunIntfs.remove(aId);
		}
    	if(rtn != null) {
    		rtn.stopTask();
    	}
    	return rtn;
    }
    /**
     * Empties the registry first, then stops the collected tasks one by one; null entries are
     * skipped.
     */
    public void removeAllRunIntf() {
    	// stopTask() is called outside the synchronized block
    	Vector<MHRunServiceIntf> srvs = new Vector<MHRunServiceIntf>();
    	synchronized (iRunIntfs) {
			for (Iterator<Map.Entry<Integer, MHRunServiceIntf>> it = iRunIntfs.entrySet().iterator(); it.hasNext(); ) {
				MHRunServiceIntf ri = it.next().getValue();
				if(ri != null) {
					srvs.add(ri);
				}
				it.remove();
			}
		}
		for (MHRunServiceIntf ri : srvs) {
			ri.stopTask();
		}
    }
    public MHRunServiceIntf findRunIntf(int aId) {
    	MHRunServiceIntf rtn = null;
    	synchronized (iRunIntfs) {
    		rtn = iRunIntfs.get(aId);
    	}
    	return rtn;
    }
    /**
     * Unlike findRunIntf, an unknown id is an error here, and the service's worker relies on that
     * exception to skip unknown tasks.
     */
    public MHRunServiceIntf getRunIntf(int aId) throws InvalidParameterException{
    	MHRunServiceIntf rtn = findRunIntf(aId);
    	if(rtn == null) {
    		throw new InvalidParameterException("cannot find interface for id " + aId);
    	}
    	return rtn;
    }

    public static class MHConnection {
	    public static interface MHServiceBinderIntf {
	    	public void bound(MHServiceBinder aBinder);
	    	public void unbound(Class<?> aClass);
	    }

	    MHServiceBinderIntf iMHBindServiceIntf = null;
	    Class<?> iSrvClass = null;

		public boolean bind(Class<?> aSrvClass, MHServiceBinderIntf aIntf)
		{
			// Rejects any class that is neither MHBackgroundService nor a subclass of it before
			// binding.
			if(! MHBackgroundService.class.isAssignableFrom(aSrvClass)) {
				MHUtils.MHLog.i(getClass().getSimpleName(), aSrvClass.getSimpleName()+ "must be a subclass of " + MHBackgroundService.class.getSimpleName());
				return false;
			}

			iMHBindServiceIntf = aIntf;
			iSrvClass = aSrvClass;
	        // BIND_AUTO_CREATE creates the service if needed. bound() arrives later through the
	        // connection callback, not within this call.
	        boolean rtn = MHSystem.getContext().bindService(new Intent(MHSystem.getContext(), aSrvClass), iConnection,
	        		Context.BIND_AUTO_CREATE);
	        if(! rtn) {
		        // Clearing the listener makes a later unbind do nothing after a failed bind.
		        iMHBindServiceIntf = null;
	        }
	        return rtn;
		}
		public void unbind()
		{
	    	// The listener doubles as the bound flag, so calling unbind twice unbinds only once.
	    	if(iMHBindServiceIntf != null) {
	    		MHSystem.getContext().unbindService(iConnection);
	    		iMHBindServiceIntf = null;
	    	}
		}
	    private ServiceConnection iConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName className, IBinder service) {
	            // This is called when the connection with the service has been
	            // established, giving us the service object we can use to
	            // interact with the service.  Because we have bound to a explicit
	            // service that we know is running in our own process, we can
	            // cast its IBinder to a concrete class and directly access it.
	            iMHBindServiceIntf.bound((MHServiceBinder) service);
            }

	        public void onServiceDisconnected(ComponentName className) {
	            // This is called when the connection with the service has been
	            // unexpectedly disconnected -- that is, its process crashed.
	        	iMHBindServiceIntf.unbound(iSrvClass);
	        }
	    };
	}
	 MHBackgroundService iSrv = null;
}
