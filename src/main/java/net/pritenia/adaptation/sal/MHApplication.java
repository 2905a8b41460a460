/*
 * Starts the process-wide MHSystem singleton, then loads an application-specific Intf
 * implementation whose class name comes from a string resource. Low-memory and terminate events
 * are passed on to that implementation. onTerminate tears things down in a fixed order: event log
 * and background service first, then the implementation, then archives, HTTP client, resources and
 * finally the singleton. This order means the implementation still sees live shared state while it
 * terminates.
 */
package net.pritenia.adaptation.sal;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.lang.reflect.Constructor;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHUtils;

public class MHApplication extends Application implements Thread.UncaughtExceptionHandler {

	public static class Info {
		public String iPackageName = null;
	}

	public interface Intf {
		public void lowMemory();

		public void create() throws Exception;

		public void terminate();
	}

	private Intf iMHApplicationIntf = null;

	public final String getApplicationPackageName() {
		return getPackageName();
	}



	@Override
	public void onCreate() {
		super.onCreate();

        Context ctx = this.getApplicationContext();
        // The singleton is created before the implementation is loaded, so the implementation's
        // create() can already use the shared context.
        MHSystem.iSingleton.create(MHSystem.class, ctx);

		// The application specific implementation is named in resources and created by reflection
		String app = getResources().getString(R.string.drc_app_name);
		try {
			Class<?> cls = Class.forName(app);
			Constructor<?> ct = cls.getDeclaredConstructor();
			ct.setAccessible(true);
			Object r = ct.newInstance();
			// A class that does not implement Intf ends the process through the catch below. So do
			// a missing class, a missing no-argument constructor and an exception thrown by
			// create().
			if(! (r instanceof Intf)) {
				throw new ClassCastException(app + " has to be of type MHApplicationIntf");
			}
			iMHApplicationIntf = (Intf)r;
			iMHApplicationIntf.create();
		}
		catch(Exception e) {
			MHUtils.MHLog.i(getClass().getSimpleName(), e.getMessage());
			// Any startup failure is only logged before the process exits with -1, so the
			// implementation field stays null.
			MHSystem.exit(-1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		iMHApplicationIntf.lowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

        MHEventLog.stop();
        MHBackgroundService.MHLauncher.stop();
        iMHApplicationIntf.terminate();
        MHArchive.destroyAll();
        MHHttpClient.close();
        MHSystem.MHResources.clean();
        MHSystem.iSingleton.destroy();
    }



	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only logs the crash: the handler neither rethrows nor ends the process.
		String msg = ex.toString() + "\n" + ex.getMessage();
		MHUtils.MHLog.i(getClass().getSimpleName(), "DrCompanion CRASH: caught by uncaughtExceptionHandler:\n" + msg);
	}

}
