/*
 * Checks that MHPersistence saves a screen's state under the screen's scope and restores it with
 * String and Integer values intact. A screen with another scope finds nothing. The fake screen
 * copies its map out on save and keeps whatever map it is given on load.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * A screen's state is saved under its scope and comes back with its types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHPersistenceTest {

	/**
	 * Stands in for a screen: saveState copies iState out, and loadState keeps the map it gets so
	 * the test can inspect it.
	 */
	static class Screen implements MHPersistence.MHPersistenceIntf {
		Map<String, Object> iState = new HashMap<String, Object>();
		Map<String, Object> iLoaded = null;
		String iScope;

		Screen(String aScope) {
			iScope = aScope;
		}

		public void loadState(Map<String, Object> aState) {
			iLoaded = aState;
		}

		public void saveState(Map<String, Object> aState) {
			aState.putAll(iState);
		}

		public String scopeId() {
			return iScope;
		}
	}

	@Before
	public void setUp() {
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		MHSystem.iSingleton.destroy();
	}

	@Test
	public void savedStateLoadsAgainUnderItsScope() {
		Screen screen = new Screen("bookA");
		// Nothing has been saved under this scope yet, so load reports false.
		assertFalse(MHPersistence.load(screen));

		screen.iState.put("Sr", "heart");
		screen.iState.put("Tr", 3);
		MHPersistence.save(screen);

		Screen again = new Screen("bookA");
		assertTrue(MHPersistence.load(again));
		assertEquals("heart", again.iLoaded.get("Sr"));
		assertEquals(Integer.valueOf(3), again.iLoaded.get("Tr"));
		// A different scope finds nothing, even though bookA has saved state.
		assertFalse(MHPersistence.load(new Screen("bookB")));

		String[] files = new File(MHUrlBuilder.getPersistentStoreDirPath()).list();
		// The store folder holds one file here, named starting with the scope.
		assertTrue(files[0].startsWith("bookA"));
	}
}
