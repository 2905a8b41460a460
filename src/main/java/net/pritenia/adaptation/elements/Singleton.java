package net.pritenia.adaptation.elements;

import java.lang.reflect.Constructor;

/**
 * Holds the one instance of a class whose constructor is private.
 * create() builds it by reflection from the constructor whose parameters accept the given
 * arguments; a second create() keeps the first instance; destroy() drops it.
 */
public class Singleton<T> {
	private T iInstance = null;

	public synchronized T create(Class<T> aClass, Object... aArgs) {
		if (iInstance != null)
			return iInstance;
		for (Constructor<?> c : aClass.getDeclaredConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			if (types.length != aArgs.length)
				continue;
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++)
				fits = aArgs[i] == null || types[i].isInstance(aArgs[i]);
			if (!fits)
				continue;
			try {
				c.setAccessible(true);
				iInstance = aClass.cast(c.newInstance(aArgs));
				return iInstance;
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create " + aClass.getName(), e);
			}
		}
		throw new IllegalArgumentException("No constructor of " + aClass.getName() + " takes these arguments");
	}

	public synchronized void destroy() {
		iInstance = null;
	}
}
