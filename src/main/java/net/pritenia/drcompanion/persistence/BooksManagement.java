/*
 * Checks the books listed in the user's credentials for expiry and removes the expired ones. The
 * credential map, keyed by short book id, is fetched lazily and kept once found; each entry holds
 * a map with an "expiration_date". checkExpiery runs bookExpired for every id and shows an alert
 * for each expired book. iFinishOnExpiery decides whether the first alert ends the check and
 * whether its OK button exits the app.
 */
package net.pritenia.drcompanion.persistence;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.cdtp20.R;

public class BooksManagement {

	private Map<String, Object> iBooksMap = null;

	private boolean iFinishOnExpiery = false;

	public BooksManagement() {
		assignBooks();
	}

	/**
	 * Retries on each call until the credentials give a map, then keeps that map.
	 */
	private void assignBooks() {
		if (iBooksMap == null) {
			Object o = MHUserAuthentication.getBooksObjectFromCredentials();
			if (o != null && o instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) o;
				iBooksMap = m;
			}
		}
	}

	/**
	 * When the id has an expiry map, returns null if the book is not stored locally or its date is
	 * still ahead; a date equal to now still counts as valid. In every other case, including no
	 * credentials map, no entry for the id or no parsed date, the book and its partial download
	 * are removed and the entry is returned.
	 */
	public MHMetadata.BookListEntry bookExpired(String aShortBookId) {
		LocalBooks.BookListEntry rv = new LocalBooks.BookListEntry(aShortBookId);

		assignBooks();
		if (iBooksMap != null) {
			Object exDateMapObj = iBooksMap.get(aShortBookId);
			if (exDateMapObj != null && exDateMapObj instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> exDateMap = (Map<String, Object>) exDateMapObj;

				rv.setExpirationDateFrom(exDateMap, "expiration_date");

				if (!rv.existsLocally()) {
					return null;
				}

				if (rv.expiresAt != null) {
					Date now = new Date();

					if (!now.after(rv.expiresAt)) {
						return null;
					}
				}
			}
		}

		LocalBooks.iLocalBooks.removeBook(rv.shortBookId());
		LocalBooks.removePartialDownloadFor(rv.shortBookId());

		return rv;
	}

	/**
	 * Returns true only when iFinishOnExpiery is set, right after the first expired book's alert;
	 * otherwise every expired book gets its own alert and false is returned.
	 */
	public boolean checkExpiery(MHViewActivity aActivity) {
		assignBooks();
		if (iBooksMap != null) {
			Iterator<Map.Entry<String, Object>> iter = iBooksMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<java.lang.String, java.lang.Object> e = (Map.Entry<java.lang.String, java.lang.Object>) iter.next();
				MHMetadata.BookListEntry ble = bookExpired(e.getKey());
				if (ble != null) {
					displayExpieryAlertFor(aActivity, ble);
					if (iFinishOnExpiery) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public void displayExpieryAlertFor(MHViewActivity aActivity, MHMetadata.BookListEntry aBookEntry) {
		BookExpieryAlert exp = new BookExpieryAlert(aActivity, aBookEntry);
		exp.run();
	}

	class BookExpieryAlert {
		MHMetadata.BookListEntry iBookEntry;
		MHViewActivity iActivity;

		BookExpieryAlert(MHViewActivity aActivity, MHMetadata.BookListEntry aBookEntry) {
			iBookEntry = aBookEntry;
			iActivity = aActivity;
		}

		/**
		 * The OK button finishes the activity and exits the process with -1 only when
		 * iFinishOnExpiery is set; otherwise it only closes the dialog. The message falls back to
		 * the short id when the long name is null.
		 */
		void run() {
			DialogInterface.OnClickListener positiveButtonOnClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (iFinishOnExpiery) {
						iActivity.finish();
						MHSystem.exit(-1);
					}
				}
			};

			String title = String.format(MHSystem.MHResources.get().getString(R.string.book_expired_format), iBookEntry.nameLong != null ? iBookEntry.nameLong
					: iBookEntry.shortBookId());

			AlertDialog.Builder ad_dlg = new AlertDialog.Builder(iActivity).setMessage(title).setPositiveButton(R.string.alert_dialog_ok, positiveButtonOnClick);
			ad_dlg.show();
		}
	}
}
