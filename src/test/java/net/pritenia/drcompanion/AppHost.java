package net.pritenia.drcompanion;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;

import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.AnnotationsThread;
import standin.BookServer;

/**
 * Does the host's part where Robolectric does not: it delivers the service that the app binds
 * and runs the commands that the app starts on it, while the main looper runs.
 */
public class AppHost {
	private static MHBackgroundService iService;
	private static final Set<ServiceConnection> iConnected = new HashSet<ServiceConnection>();
	private static int iStartId = 0;
	private static Application iHosted = null;
	private static final java.util.Map<Activity, Intent> iRequests = new java.util.HashMap<Activity, Intent>();
	private static final List<org.robolectric.android.controller.ActivityController<?>> iActivities = new ArrayList<org.robolectric.android.controller.ActivityController<?>>();

	public static void serve() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (iHosted != app) {
			hostTabs();
			iHosted = app;
		}
		// a screen that finished is destroyed
		for (org.robolectric.android.controller.ActivityController<?> c : new ArrayList<org.robolectric.android.controller.ActivityController<?>>(iActivities))
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				c.pause().stop().destroy();
				iActivities.remove(c);
			}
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

	/** Shows a tab of a tab screen; its activity. */
	public static Activity showTab(TabActivity aTabs, int aTab) throws Exception {
		aTabs.getTabHost().setCurrentTab(aTab);
		runUntil(() -> true, 0);
		return aTabs.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Lets the host launch the activities of tabs, which Robolectric's package manager and
	 * system context leave out.
	 */
	private static void hostTabs() throws Exception {
		Object system = RuntimeEnvironment.getApplication().getBaseContext();
		java.lang.reflect.Field ctx = android.app.ActivityThread.class.getDeclaredField("mSystemContext");
		ctx.setAccessible(true);
		if (ctx.get(RuntimeEnvironment.getActivityThread()) == null)
			ctx.set(RuntimeEnvironment.getActivityThread(), system);
		Object manager = RuntimeEnvironment.getApplication().getPackageManager();
		java.lang.reflect.Field f = Class.forName("android.app.ApplicationPackageManager").getDeclaredField("mPM");
		f.setAccessible(true);
		final Object pm = f.get(manager);
		f.set(manager, java.lang.reflect.Proxy.newProxyInstance(AppHost.class.getClassLoader(),
				new Class<?>[] { android.content.pm.IPackageManager.class },
				(proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName") ? "" : method.invoke(pm, args)));
	}

	/** The stand-in server on the port of the book server that the customisation names. */
	public static BookServer startServer() throws Exception {
		int port = java.net.URI.create(MHConstants.BOOK_SERVER_URL).getPort();
		return new BookServer(new java.io.File("stubs/server/books"), port).start();
	}

	/** Credentials as the sign-in server leaves them, entitled to the books given until the date. */
	public static void storeCredentials(String aExpires, String... aLongBookIds) throws Exception {
		java.util.Map<String, Object> books = new java.util.HashMap<String, Object>();
		for (String id : aLongBookIds) {
			java.util.Map<String, Object> book = new java.util.HashMap<String, Object>();
			book.put("expiration_date", aExpires);
			books.put(id, book);
		}
		java.util.Map<String, Object> response = new java.util.HashMap<String, Object>();
		response.put(MHUserAuthentication.JSON_SECRET_TOKEN_RESPONSE, "SERVER_RESPONSE_TOKEN_PLACEHOLDER");
		response.put(MHUserAuthentication.JSON_LAST_REAUTHENTICATION_TIME, MHUtils.MHDate.formatToServer(new java.util.Date()));
		response.put("books", books);
		response.put("usagelog_url", MHConstants.BOOK_SERVER_URL + "/users/usage_log");
		response.put("usagelog_login", "reader");
		response.put("usagelog_passwd", "log-2026");
		java.util.Map<String, Object> credentials = new java.util.HashMap<String, Object>();
		credentials.put("email", "reader@example.org");
		credentials.put(MHUserAuthentication.JSON_RESPONSE_CONFIG_OBJECT, response);
		MHSystem.MHPreferences pref = MHSystem.MHPreferences.create();
		Object edit = pref.openEdit();
		pref.putMap(edit, MHUserAuthentication.AUTH_CREDENTIALS_PROPERTY_KEY, credentials);
		pref.closeEdit(edit);
		pref.destroy();
	}

	public static List<String> titles(ListView aList) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < aList.getAdapter().getCount(); i++) {
			View row = aList.getAdapter().getView(i, null, aList);
			titles.add(((TextView) row.findViewById(R.id.title_col)).getText().toString());
		}
		return titles;
	}

	/** Long-presses the book's row and taps the action that starts with the text given. */
	public static void choose(ListView aList, String aTitle, String aAction) throws Exception {
		int row = titles(aList).indexOf(aTitle);
		View view = aList.getAdapter().getView(row, null, aList);
		aList.getOnItemLongClickListener().onItemLongClick(aList, view, row, row);
		tapAction(aAction);
	}

	/** Taps the action of the quick-action popup shown that starts with the text given. */
	public static void tapAction(String aAction) {
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < actions.getChildCount(); i++) {
			TextView action = (TextView) actions.getChildAt(i);
			seen.add(action.getText().toString());
			if (action.getText().toString().startsWith(aAction)) {
				action.performClick();
				return;
			}
		}
		throw new AssertionError(aAction + " not in " + seen);
	}

	/** Shows a tab of a books list screen, refreshes it and waits until it lists aCount books. */
	public static ListView listTab(TabActivity aBooks, int aTab, int aCount) throws Exception {
		final ListView list = (ListView) showTab(aBooks, aTab).findViewById(R.id.list_books);
		aBooks.findViewById(R.id.refreshOpt).performClick();
		if (!runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == aCount, 15000))
			throw new AssertionError("The list did not show " + aCount + " books");
		return list;
	}

	/** Downloads a book of the store and waits until it is installed. */
	public static void download(ListView aStore, String aTitle, String aShortId) throws Exception {
		choose(aStore, aTitle, "Download");
		if (!runUntil(() -> installed(aShortId), 20000))
			throw new AssertionError(aShortId + " was not installed");
	}

	public static boolean installed(String aShortId) {
		return new File(MHUrlBuilder.getFolderPathFor(aShortId) + "index.html").exists()
				&& new File(MHUrlBuilder.getBookFullFileName(aShortId)).exists();
	}

	/** Starts an activity as the host would: created, started and resumed. */
	public static <T extends Activity> T start(Class<T> aClass, Intent aIntent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(aClass, aIntent).setup();
		iActivities.add(c);
		return c.get();
	}

	/** Starts the activity that an intent names. */
	public static Activity start(Intent aIntent) throws Exception {
		return start(Class.forName(aIntent.getComponent().getClassName()).asSubclass(Activity.class), aIntent);
	}

	/** Starts the activity that the parent started for a result, as the host would. */
	public static Activity startedChild(Activity aParent) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult next;
		do
			next = shadowOf(aParent).getNextStartedActivityForResult();
		while (next.requestCode < 0);
		Activity child = start(next.intent);
		iRequests.put(child, next.intent);
		runUntil(() -> true, 0);
		return child;
	}

	/** Hands a finished child's result to its parent, as the host would. */
	public static void returnResult(Activity aParent, Activity aChild) throws Exception {
		shadowOf(aParent).receiveResult(iRequests.remove(aChild), shadowOf(aChild).getResultCode(), shadowOf(aChild).getResultIntent());
		runUntil(() -> true, 0);
	}

	/** The app ends as the host would end it, and the host forgets it. */
	public static void end() {
		// the screens close, the last one first, then the app ends
		for (int i = iActivities.size() - 1; i >= 0; i--)
			try {
				iActivities.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished itself is gone already
			}
		iActivities.clear();
		// the background work ends with the process
		if (iService != null) {
			Thread stop = new Thread(() -> MHBackgroundService.MHLauncher.serviceBinder().removeAllRunIntf());
			stop.start();
			try {
				stop.join(10000);
				// the notes index lets go of its database when its thread ends; one that ended on
				// an error keeps it, and only the end of the process frees it
				for (int i = 0; i < 250 && AnnotationsThread.annotationSql() != null; i++)
					Thread.sleep(20);
				java.lang.reflect.Field sql = AnnotationsThread.class.getDeclaredField("iAnnotationsSql");
				sql.setAccessible(true);
				sql.set(null, null);
			} catch (InterruptedException | ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		RuntimeEnvironment.getApplication().onTerminate();
		// the app's files go with it: the next app of this JVM finds its folder empty, as the host
		// gives a new app an empty folder
		File files = new File(MHUrlBuilder.applicationDocumentsDirectory());
		MHSystem.deleteDirectory(files);
		files.mkdirs();
		iService = null;
		iConnected.clear();
	}
}
