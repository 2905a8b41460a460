package net.pritenia.adaptation.sal;

import java.lang.reflect.Method;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * Runs one method of an object on a thread of its own, so that a caller on the UI thread does
 * not wait for it. The method is found by name up the class hierarchy; what it throws is logged.
 */
public class MHBackgroundTask implements Runnable {
	private final Object iTarget;
	private final String iMethodName;
	private final Object[] iArgs;

	private MHBackgroundTask(Object aTarget, String aMethodName, Object[] aArgs) {
		iTarget = aTarget;
		iMethodName = aMethodName;
		iArgs = aArgs == null ? new Object[0] : aArgs;
	}

	public static Thread createNExecute(Object aTarget, String aMethodName, Object[] aArgs) {
		Thread t = new MHSystem.MHThread(new MHBackgroundTask(aTarget, aMethodName, aArgs), aMethodName);
		t.start();
		return t;
	}

	@Override
	public void run() {
		try {
			for (Class<?> c = iTarget.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(iMethodName) && m.getParameterTypes().length == iArgs.length) {
						m.setAccessible(true);
						m.invoke(iTarget, iArgs);
						return;
					}
				}
			}
			MHUtils.MHLog.i(getClass().getSimpleName(), "No method " + iMethodName);
		} catch (Exception e) {
			MHUtils.MHLog.i(getClass().getSimpleName(), String.valueOf(e.getCause() != null ? e.getCause() : e));
		}
	}
}
