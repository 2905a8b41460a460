package com.google.android.divideandconquer;

import java.io.FileInputStream;
import java.io.InputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import net.pritenia.cdtp20.R;

/**
 * Stand-in for the outside EULA dialog, written from this project's callers. show() is true
 * once the user has accepted; until then it shows the EULA text (from the assets, else from the
 * file) with Accept and Refuse. Accept is remembered and tells the activity; Refuse or Back
 * closes it. Nothing accepts by itself.
 */
public class Eula {
	private static final String PREFERENCES = "eula";
	private static final String ACCEPTED = "eula.accepted";

	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	public static boolean show(final Activity aActivity, String aEulaPath) {
		final SharedPreferences prefs = aActivity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(ACCEPTED, false))
			return true;
		new AlertDialog.Builder(aActivity)
				.setTitle(R.string.eula_title)
				.setMessage(read(aActivity, aEulaPath))
				.setCancelable(true)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						prefs.edit().putBoolean(ACCEPTED, true).commit();
						if (aActivity instanceof OnEulaAgreedTo)
							((OnEulaAgreedTo) aActivity).onEulaAgreedTo();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						aActivity.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						aActivity.finish();
					}
				})
				.show();
		return false;
	}

	private static String read(Activity aActivity, String aPath) {
		InputStream in = null;
		try {
			try {
				in = aActivity.getAssets().open(aPath);
			} catch (Exception e) {
				in = new FileInputStream(aPath);
			}
			byte[] data = new byte[in.available()];
			int n = 0;
			for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0;)
				n += r;
			return new String(data, 0, n, "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
