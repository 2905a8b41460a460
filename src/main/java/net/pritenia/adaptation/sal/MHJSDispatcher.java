package net.pritenia.adaptation.sal;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.uial.MHWebView;

/**
 * The bridge between a page's JavaScript and the app, registered as window.d0xP. Each context
 * gets an id; every %d of a script is that id, and the page hands values back with
 * rtnVal(id, value) (the target method runs at once) or rtnValA(id, value) (it runs on the UI
 * thread). A target method takes (String value, Object data). A synchronous execution waits
 * for the page's end, for a short time at most. A script runs as the body of a function, so it
 * may return early.
 */
public class MHJSDispatcher {
	private static final long WAIT_MS = 300;

	private final Map<Integer, JSDispatcherContext> iContexts = new HashMap<Integer, JSDispatcherContext>();
	private int iNextId = 1;

	public class JSDispatcherContext {
		final Object iTarget;
		final String iMethod;
		final Object iData;
		final int iId;
		String iValue = null;
		boolean iDone = false;

		public JSDispatcherContext(Object aTarget, String aMethod, Object aData) {
			iTarget = aTarget;
			iMethod = aMethod;
			iData = aData;
			synchronized (iContexts) {
				iId = iNextId++;
				iContexts.put(iId, this);
			}
		}

		void deliver(String aValue) {
			if (iTarget == null) {
				synchronized (this) {
					iValue = aValue;
					iDone = true;
					notifyAll();
				}
				return;
			}
			try {
				for (Class<?> c = iTarget.getClass(); c != null; c = c.getSuperclass()) {
					for (Method m : c.getDeclaredMethods()) {
						if (m.getName().equals(iMethod) && m.getParameterTypes().length == 2) {
							m.setAccessible(true);
							m.invoke(iTarget, aValue, iData);
							return;
						}
					}
				}
			} catch (Exception e) {
				MHUtils.MHLog.i(MHJSDispatcher.class.getSimpleName(), iMethod + ": " + e.getCause());
			}
		}

		synchronized String await() {
			long end = System.currentTimeMillis() + WAIT_MS;
			for (long left = WAIT_MS; !iDone && left > 0; left = end - System.currentTimeMillis())
				MHUtils.waitNignoreException(this, left);
			synchronized (iContexts) {
				iContexts.remove(iId);
			}
			return iValue;
		}
	}

	public void jsExecuteA(MHWebView aWebView, String aJs, JSDispatcherContext aCtx, boolean aWrapExpr) {
		run(aWebView, script(aJs, aCtx, aWrapExpr, "rtnValA"));
	}

	public void jsExecuteS(MHWebView aWebView, String aJs, JSDispatcherContext aCtx, boolean aWrapExpr) {
		JSDispatcherContext end = new JSDispatcherContext(null, null, null);
		run(aWebView, script(aJs, aCtx, aWrapExpr, "rtnVal") + "window.d0xP.rtnVal(" + end.iId + ", '');");
		end.await();
	}

	public String jsExecuteToString(MHWebView aWebView, String aExpr) {
		JSDispatcherContext ctx = new JSDispatcherContext(null, null, null);
		run(aWebView, "window.d0xP.rtnVal(" + ctx.iId + ", String(" + aExpr + "));");
		return ctx.await();
	}

	@JavascriptInterface
	public void rtnVal(int aId, String aValue) {
		JSDispatcherContext ctx = context(aId);
		if (ctx != null)
			ctx.deliver(aValue);
	}

	@JavascriptInterface
	public void rtnValA(final int aId, final String aValue) {
		final JSDispatcherContext ctx = context(aId);
		if (ctx != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ctx.deliver(aValue);
				}
			});
	}

	private JSDispatcherContext context(int aId) {
		synchronized (iContexts) {
			return iContexts.get(aId);
		}
	}

	private static String script(String aJs, JSDispatcherContext aCtx, boolean aWrapExpr, String aReturn) {
		if (aCtx == null)
			return aJs;
		String id = String.valueOf(aCtx.iId);
		return aWrapExpr ? "window.d0xP." + aReturn + "(" + id + ", " + aJs + ");" : aJs.replace("%d", id);
	}

	private static void run(final MHWebView aWebView, final String aJs) {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				aWebView.loadUrl("javascript:(function(){" + aJs + "})()");
			}
		};
		if (MHSystem.UIThreadMessageHandler.isUIThread())
			load.run();
		else
			new Handler(Looper.getMainLooper()).post(load);
	}
}
