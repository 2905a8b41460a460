/*
 * Keeps a font size and page style HtmlStyle in step with two radio groups. loadState loads the
 * stored style and checks the matching buttons; saveState copies the checked buttons into the
 * style and stores it. htmlStyle rereads the radios on every call. All of these use the view given
 * to bindTo, so it must be called first.
 */
package net.pritenia.adaptation.uial.binders;

import android.app.Activity;
import android.widget.RadioGroup;

import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHSettingsViewUIbinder extends MHuiHandlers.MHUIBinder {
	MHViewActivity iView = null;
	MHMetadata.HtmlStyle iHtmlStyle = new MHMetadata.HtmlStyle();
	/**
	 * The interface argument is not kept.
	 */
	public MHSettingsViewUIbinder(MHuiHandlers.MHUIintf intf) {}
	
	public void bindTo(MHViewActivity view) {
		this.iView = view;
	}
	public MHMetadata.HtmlStyle htmlStyle() {
		readSettings();
		return this.iHtmlStyle;
	}
	
	/**
	 * A group with no recognised checked button leaves that style field unchanged.
	 */
	void readSettings() {
		RadioGroup rg = (RadioGroup)this.iView.findViewById(R.id.rg_font_size);
		int n = rg.getCheckedRadioButtonId();
		if (n == R.id.radio_small) {
			this.iHtmlStyle.iFontSize = "small";
		} else if (n == R.id.radio_medium) {
			this.iHtmlStyle.iFontSize = "medium";
		} else if (n == R.id.radio_large) {
			this.iHtmlStyle.iFontSize = "large";
		}
		rg = (RadioGroup)this.iView.findViewById(R.id.rg_page_style);
		n = rg.getCheckedRadioButtonId();
		if(n == R.id.radio_normal) {
			this.iHtmlStyle.iPageStyle = "normal";
		} else if(n == R.id.radio_pritenia) {
			// The pritenia button is stored as "iphone".
			this.iHtmlStyle.iPageStyle = "iphone";
		}
	}
	/**
	 * Unknown or null values fall into the else branches, so each group always ends with one
	 * button checked.
	 */
	void setSettings() {
		RadioGroup rg = (RadioGroup)this.iView.findViewById(R.id.rg_font_size);
		// Any size other than small or large shows as medium. Any page style other than normal
		// shows as pritenia.
		if ("small".equals(iHtmlStyle.iFontSize)) {
			rg.check(R.id.radio_small);
		} else if ("large".equals(iHtmlStyle.iFontSize)) {
			rg.check(R.id.radio_large);
		} else {
			rg.check(R.id.radio_medium);
		}
		rg = (RadioGroup)this.iView.findViewById(R.id.rg_page_style);
		if("normal".equals(iHtmlStyle.iPageStyle))
			rg.check(R.id.radio_normal);
		else
			rg.check(R.id.radio_pritenia);
	}
	
	/**
	 * The map argument is not used; the style keeps its own storage.
	 */
	public void saveState(Map<String, Object> aBndl) {
		readSettings();
		this.iHtmlStyle.save();
	}

	/**
	 * Loading before setting the radios makes the buttons show the stored style.
	 */
	public void loadState(Map<String, Object> aBndl) {
		this.iHtmlStyle.load();
		setSettings();
	}
	

	@Override
	public void setTitle(Activity aActivity, String aTitle) {
	}

	
}
