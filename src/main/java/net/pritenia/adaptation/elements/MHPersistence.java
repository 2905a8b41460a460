package net.pritenia.adaptation.elements;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves and restores a screen's state: one JSON file for each scope and class in the persistent
 * store folder, named so that a book's files start with its scope id.
 */
public class MHPersistence {

	public static interface MHPersistenceIntf {
		void loadState(Map<String, Object> aState);
		void saveState(Map<String, Object> aState);
		/** The current book's id, or null where the state belongs to no book. */
		String scopeId();
	}

	private static String pathFor(MHPersistenceIntf aIntf) {
		String scope = aIntf.scopeId();
		return MHUrlBuilder.getPersistentStoreDirPath() + (scope == null ? "" : scope) + "." + aIntf.getClass().getName();
	}

	/**
	 * Hands the saved state to loadState; false, without a call, when none was saved.
	 */
	public static boolean load(MHPersistenceIntf aIntf) {
		Map<String, Object> state = MHJSON.loadMapFrom(pathFor(aIntf), false);
		if (state == null)
			return false;
		aIntf.loadState(state);
		return true;
	}

	public static boolean save(MHPersistenceIntf aIntf) {
		Map<String, Object> state = new HashMap<String, Object>();
		aIntf.saveState(state);
		return MHJSON.saveMapTo(state, pathFor(aIntf));
	}
}
