/*
 * A settings screen whose layout and UI binding both use the id 12. The settings binder saves and
 * restores the screen's state, and the mode and scope come from the shared local books. On close,
 * the binder's html style goes back to the launching screen as an OK result.
 */
package net.pritenia.drcompanion.ui;

import java.util.Map;

import android.app.Activity;

import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHSettingsViewUIbinder;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * The reader's settings: font size and page style. Closing the screen hands the chosen style
 * back to the reader.
 */
public class SettingsView extends MHViewActivity implements MHuiHandlers.MHUIintf {
	public static final int ID = 12;

	@Override
	public int applicationMode() {
		// Mode 1 when the local books hold a single book only, otherwise 0.
		return LocalBooks.iLocalBooks.singleBookOnly() ? 1 : 0;
	}

	@Override
	public String scopeId() {
		return LocalBooks.iLocalBooks.scopeId();
	}

	@Override
	protected void create() throws Exception {
		setLayout(ID);
		bindUI(ID, this);
	}

	@Override
	public void loadState(Map<String, Object> aState) {
		((MHSettingsViewUIbinder) iMHUIBinder).loadState(aState);
	}

	@Override
	public void saveState(Map<String, Object> aState) {
		((MHSettingsViewUIbinder) iMHUIBinder).saveState(aState);
	}

	@Override
	protected boolean onCloseView() {
		// The style travels as result data, so the screen that launched settings reads it from the
		// activity result.
		MHLauncher.finishWithData(this, Activity.RESULT_OK, ((MHSettingsViewUIbinder) iMHUIBinder).htmlStyle());
		return false;
	}
}
