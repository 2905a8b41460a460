/*
 * Runs numbered background tasks in a started service, one new minimum-priority thread per start
 * request. Each running task gets an ongoing notification with a progress bar. A caller puts a
 * task id into the start intent, usually through the nested MHLauncher. The worker thread looks up
 * that id in the binder's registry, shows the notification, runs the task and hides the
 * notification again. The binder is published in a static field only when a client binds, and the
 * show, progress and hide methods share one per-id notification map under the service's lock.
 */
package net.pritenia.adaptation.sal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.HashMap;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUtils;

@SuppressLint("UseSparseArrays")
public class MHBackgroundService extends Service {

	public static class NotificationData {
		public NotificationData(String aLabel, int aIcon) {
			iLabel = aLabel;
			iIcon = aIcon;
		}
		public NotificationData(String aText2) {
			iProgressText2 = aText2;
		}

		public String iLabel = null;
		public int iIcon = 0;
		public String iProgressText2 = null;
	}

    public static class MHLauncher {
        public static final String ARG1 = "a1";
        public static final String ARG2 = "a2";

        /**
         * Returns whether the system accepted the start request; startService returns null when
         * the service cannot be found. A true result does not mean the task ran, since the worker
         * may still skip an unknown or already running task.
         */
        public static boolean startTask(int aTaskId) {
            Context ctx = MHSystem.getContext();
            Intent i = new Intent(MHSystem.getContext(), MHBackgroundService.class);
            i.putExtra(MHBackgroundService.TASK, aTaskId);
            ComponentName cn = ctx.startService(i);
            return (cn != null);
        }

    	public final static MHServiceBinder serviceBinder() {
    		return iBinderStatic;
    	}

    	/**
    	 * Sends the finished signal only for a registered callback task that is no longer running.
    	 * A plain task, an unknown id or a still-running task yields false and sends nothing.
    	 */
    	public static boolean signalTaskFinished(int aTaskId) {
    		MHServiceBinder.MHRunServiceIntf intf = serviceBinder().findRunIntf(aTaskId);

    		if(!(intf instanceof MHServiceBinder.MHRunServiceWithCallback)) {
    			return false;
    		}

    		MHServiceBinder.MHRunServiceWithCallback srvCbkIntf = (MHServiceBinder.MHRunServiceWithCallback)intf;
    		if(srvCbkIntf.isRunning()) {
    			return false;
    		}

    		srvCbkIntf.signalFinished();
    		return true;
    	}

    	/**
    	 * Unlike signalTaskFinished, this sends even while the task runs; the handlers' integer
    	 * argument is always 0.
    	 */
    	public static boolean sendSignal(int aMsg, Object aData, int aTaskId) {
    		MHServiceBinder.MHRunServiceIntf intf = serviceBinder().findRunIntf(aTaskId);

    		if(!(intf instanceof MHServiceBinder.MHRunServiceWithCallback)) {
    			return false;
    		}

    		MHServiceBinder.MHRunServiceWithCallback srvCbkIntf = (MHServiceBinder.MHRunServiceWithCallback)intf;
    		srvCbkIntf.signalViaCallback(aMsg, aData, 0);
    		return true;
    	}

    	public static void stop() {
    		Intent i = new Intent(MHSystem.getContext(), MHBackgroundService.class);
    		MHSystem.getContext().stopService(i);
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		MHUtils.MHLog.i("MHBackgroundService", "onBind");
		// Publishes the binder for the static launcher helpers; until a client binds,
		// serviceBinder() returns null.
		iBinderStatic = iBinder;
		return iBinder;
	}

		private final class ServiceHandler implements Runnable {

			public ServiceHandler(int aFlags, int aStartId, Bundle aArgs) {
				iFlags = aFlags;
				iStartId = aStartId;
				iArguments = aArgs;
			}

			@Override
			public void run() {
				// Reads the task id from the start intent's extras; getInt yields 0 when the task
				// extra is absent.
				int taskId = iArguments.getInt(TASK);
				MHUtils.MHLog.i("ServiceStartArguments", "iFlags: " + iFlags + "iStartId:" + iStartId);
				MHServiceBinder.MHRunServiceIntf intf = null;
				boolean notify = false;
				try {
					// Throws InvalidParameterException for an unregistered id. intf is still null
					// then, so the catch swallows the exception without calling onException.
					intf = iBinder.getRunIntf(taskId);

					// Disallow more than one background task of each kind.
					if(	!(intf instanceof MHServiceBinder.MHRunServiceWithCallback) ||
						((MHServiceBinder.MHRunServiceWithCallback) intf).startOneTaskOnly()) {
						// Reached for plain tasks, or for callback tasks whose flag
						// startOneTaskOnly just moved from stopped to started. A repeat request
						// while one is running skips to the end with no notification.
						showNotification(intf, taskId);
						notify = true;
						intf.runTask(taskId, new MHUtils.MHBundle(iArguments));
					}
				}
				catch(NullPointerException np) {
					if(intf != null) {
						intf.onException(np);
					}
				}
				catch(Exception e) {
					if(intf != null) {
						intf.onException(e);
					}
				}
				// notify is set before runTask, so the notification is hidden even when the task
				// throws.
				if(notify) {
					hideNotification(taskId);
				}

				MHUtils.MHLog.i("ServiceStartArguments", "Done with #" + iStartId);
				// If a looper is attached to this worker thread, it is quit so the thread can end
				// once run returns.
				Looper looper = Looper.myLooper();
				if(looper != null) {
					looper.quit();
				}
			}

			Bundle iArguments;
			int iFlags;
			int iStartId;
		}


	public static final String TASK_CONTROLLER = "tctrl";
	public static final String TASK = "task";
	public static final String REDELIVER = "redeliver";
	public final static String PENDING_RESULT_KEY = "PENDING_RESULT";

	/**
	 * Numbers the worker threads' names, giving "MHBckgr 0", "MHBckgr 1" and so on.
	 */
	static int iCount = 0;
	private NotificationManager iNM = null;

	private static MHServiceBinder iBinderStatic = null;
	private final MHServiceBinder iBinder = new MHServiceBinder(this);
	/**
	 * Maps task id to notification; it is null whenever no notification is shown, because
	 * showNotification creates it and hideNotification drops it once empty.
	 */
	HashMap<Integer, Notification> iNotificationsMap = null;

	@Override
	public void onCreate() {
		MHUtils.MHLog.i("MHBackgroundService", "created");
		iNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MHUtils.MHLog.i("MHBackgroundService", "Received start id " + startId + ": " + intent);

		if(intent != null) {
			setupHandlingThread(intent, flags, startId);
			// We want this service to continue running until it is explicitly
			// stopped, so return sticky.
			boolean redeliver = intent.getBooleanExtra(REDELIVER, false /*default*/);
			// With REDELIVER set, the system delivers the same intent again after the process is
			// killed, so the task is restarted. Otherwise a restart brings a null intent, which
			// starts nothing.
			return redeliver ? START_REDELIVER_INTENT : START_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		MHUtils.MHLog.i("MHBackgroundService", "onDestroy");
	}

    void setupHandlingThread(Intent intent, int flags, int startId) {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        Thread thread = new MHSystem.MHThread(new ServiceHandler(flags, startId, intent.getExtras()),
                "MHBckgr " + iCount++);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

	/**
	 * Updates only a notification that showNotification created for this task. A max of -1 leaves
	 * the bar alone, and a null label or text, or icon 0, in ntf leaves that part unchanged. For
	 * example, max 200 with progress 50 shows a quarter-full bar before the notification is
	 * reposted under the same id.
	 */
	public synchronized void reportProgress(int aTaskId, int max, int progress, boolean aNondeterministic, NotificationData ntf) {
		if(iNotificationsMap == null) {
			return;
		}
		Notification notif = iNotificationsMap.get(aTaskId);
		if(notif == null || notif.contentView == null) {
			return;
		}

		if(max != -1) {
			notif.contentView.setProgressBar(R.id.progress_ntf, max, progress, aNondeterministic);
		}
		if(ntf != null) {
			if (ntf.iLabel != null) {
				notif.contentView.setTextViewText(R.id.text_ntf, ntf.iLabel);
			}
			if(ntf.iIcon != 0) {
				notif.icon = ntf.iIcon;
			}
			if(ntf.iProgressText2 != null) {
				notif.contentView.setTextViewText(R.id.text3_ntf, ntf.iProgressText2);
			}
		}
		iNM.notify(aTaskId, notif);
	}

	/**
	 * A tap on the notification opens the task's parent controller class with the task id as an
	 * extra. CLEAR_TOP finishes activities above an existing instance of it. Returns null when the
	 * class cannot be found, leaving the notification without a tap action.
	 */
	private PendingIntent makeNotificationHandleIntent(MHServiceBinder.MHRunServiceIntf aTask, int aTaskId) {
		PendingIntent pi = null;
		String parentControllerClassName = aTask.getParentControllerClassName();
        try {
            Class<?> taskActivityCls = Class.forName(parentControllerClassName);
            pi =
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, taskActivityCls).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                             .putExtra(TASK, aTaskId),
                            PendingIntent.FLAG_UPDATE_CURRENT);
        } catch(ClassNotFoundException cnf) {
            // fallthrough... returns null
        }
		return pi;
	}

	/**
	 * Shows at most one notification per task id. A layout id of 0 shows none, which is the
	 * default for callback tasks that do not override getNotificationLayoutId, and reportProgress
	 * then does nothing for that task.
	 */
	public synchronized void showNotification(MHServiceBinder.MHRunServiceIntf aTask, int aTaskId) {
		if(iNotificationsMap != null && iNotificationsMap.containsKey(aTaskId)) {
			return;
		}
		int nLayoutId = aTask.getNotificationLayoutId();
		if(nLayoutId == 0) {
			return;
		}

		Notification notif = new Notification();
		// Ongoing so it stays until the task ends, and alert-once so each progress repost stays
		// silent.
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
		notif.contentIntent = makeNotificationHandleIntent(aTask, aTaskId);
		notif.tickerText = "Task in Progress";
		notif.icon = R.drawable.ic_drctr_ntf;

		RemoteViews contentView = new RemoteViews(getPackageName(), nLayoutId);
		CharSequence text = aTask.getLabel();
		contentView.setTextViewText(R.id.text_ntf, text);
		// Starts as a determinate bar of 100 steps at 0 until reportProgress changes it.
		contentView.setProgressBar(R.id.progress_ntf, 100, 0, false);

		notif.contentView = contentView;

		iNM.notify(aTaskId, notif);

		if(iNotificationsMap == null) {
			iNotificationsMap = new HashMap<Integer, Notification>();
		}
		iNotificationsMap.put(aTaskId, notif);
	}

	/**
	 * Cancelling an id that has no notification removes nothing from the map. The map is dropped
	 * once empty, so the next showNotification recreates it.
	 */
	public synchronized void hideNotification(int aTaskId) {
		iNM.cancel(aTaskId);
		if(iNotificationsMap != null) {
			iNotificationsMap.remove(aTaskId);
			if(iNotificationsMap.isEmpty()) {
				iNotificationsMap = null;
			}
		}
	}
}
