package net.pritenia.drcompanion;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import net.pritenia.adaptation.sal.MHBackgroundService;

/**
 * Does the host's part where Robolectric does not: it delivers the service that the app binds
 * and runs the commands that the app starts on it, while the main looper runs.
 */
public class AppHost {
	private static MHBackgroundService iService;
	private static final Set<ServiceConnection> iConnected = new HashSet<ServiceConnection>();
	private static int iStartId = 0;

	public static void serve() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		for (ServiceConnection c : host.getBoundServiceConnections())
			if (iConnected.add(c))
				c.onServiceConnected(new ComponentName(app, MHBackgroundService.class),
						service().onBind(new Intent(app, MHBackgroundService.class)));
		for (Intent i; (i = host.getNextStartedService()) != null;)
			if (MHBackgroundService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra(MHBackgroundService.TASK))
				service().onStartCommand(i, 0, ++iStartId);
	}

	private static MHBackgroundService service() {
		if (iService == null)
			iService = Robolectric.buildService(MHBackgroundService.class).create().get();
		return iService;
	}

	/** Runs the main looper and the host until the condition holds; false after the time given. */
	public static boolean runUntil(Callable<Boolean> aCondition, long aMs) throws Exception {
		long end = System.currentTimeMillis() + aMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			serve();
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.call())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The app ends as the host would end it, and the host forgets it. */
	public static void end() {
		RuntimeEnvironment.getApplication().onTerminate();
		iService = null;
		iConnected.clear();
	}
}
