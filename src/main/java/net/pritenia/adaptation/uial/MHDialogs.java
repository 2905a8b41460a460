/*
 * Builds and shows an AlertDialog for one of the ids below, chosen by a switch in showDialog.
 * Dialogs that edit data read and write through the three interface fields, which must be set
 * before their id is shown; while the needed field is null, that dialog does not appear. Each
 * button does one of four things: it only dismisses (a null listener), writes the edited text
 * back, passes the choice to an MHAlertHandle, or acts on the activity itself. Every dialog gets
 * the same icon.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * The dialogs that the screens show by message id: the page note, the e-mail registration,
 * removed books, updates and failed authentication. An id with no dialog is ignored.
 */
public class MHDialogs {
	/**
	 * These are the ids showDialog switches on; UPDATE_AVAILABLE and MINOR_UPDATE_AVAILABLE give
	 * the same dialog.
	 */
	public static final int EDIT_NOTE = 118;
	public static final int REGISTER_USER_ID = 125;
	public static final int BOOKS_EXPIRED = 129;
	public static final int BOOKS_NOT_ENTITLED = 130;
	public static final int UPDATE_AVAILABLE = 133;
	public static final int MINOR_UPDATE_AVAILABLE = 134;
	public static final int UPDATE_NOW = 135;
	public static final int UPDATE_ERROR = 136;
	public static final int UPDATE_IN_PROGRESS = 137;
	public static final int AUTHENTICATION_FAILED = 138;

	/**
	 * Receives the button pressed in an UPDATE_NOW dialog: aWhich is the DialogInterface button
	 * constant, positive for update now and negative for later.
	 */
	public interface MHAlertHandle {
		void alertView(Object aSender, int aWhich);
	}

	public interface MHViewIntf {
		void refreshNote(String aNote);
	}

	public interface MHEditUserIdIntf {
		void setUid(String aUid);
		String getUid();
	}

	/** The note of the page shown. */
	public interface MHEditNoteIntf {
		String getNote();
		void setNote(String aNote);
	}

	/**
	 * These are read only when the matching dialog is built or answered. EDIT_NOTE needs the note
	 * interface, while the view interface is optional.
	 */
	MHEditNoteIntf iMHNoteIntf;
	MHViewIntf iMHViewIntf;
	MHEditUserIdIntf iMHEditUserIdIntf;

	public void onPrepareDialog(int aId, Object aUnused, Dialog aDialog, Bundle aArgs) {
	}

	public void showDialog(final Activity aActivity, int aId, String aMsg, final MHAlertHandle aHandle) {
		// Each case below fills this builder; a return skips b.show(), so nothing appears.
		AlertDialog.Builder b = new AlertDialog.Builder(aActivity).setIcon(R.drawable.heart_clr_small_ic);
		switch (aId) {
		case EDIT_NOTE: {
			if (iMHNoteIntf == null)
				return;
			View v = aActivity.getLayoutInflater().inflate(R.layout.alertnotedlg, null);
			final EditText edit = (EditText) v.findViewById(R.id.note_edit);
			// The field opens with the current note, so pressing OK without an edit writes the
			// same note back.
			edit.setText(iMHNoteIntf.getNote());
			b.setTitle(R.string.alert_editnote_title).setView(v)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							String note = edit.getText().toString();
							// The note is stored first, then the view is handed the text just
							// stored.
							iMHNoteIntf.setNote(note);
							if (iMHViewIntf != null)
								iMHViewIntf.refreshNote(note);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null);
			break;
		}
		case REGISTER_USER_ID: {
			if (iMHEditUserIdIntf == null)
				return;
			View v = aActivity.getLayoutInflater().inflate(R.layout.alertregisterdlg, null);
			// The register layout's field also carries the id note_edit.
			final EditText edit = (EditText) v.findViewById(R.id.note_edit);
			edit.setText(iMHEditUserIdIntf.getUid());
			b.setTitle(R.string.alert_register_title).setView(v)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							iMHEditUserIdIntf.setUid(edit.getText().toString());
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null);
			break;
		}
		case BOOKS_EXPIRED:
			b.setTitle(R.string.book_expired_title).setPositiveButton(R.string.alert_dialog_ok, null)
					.setMessage(String.format(aActivity.getString(MHSystem.MHResources.BOOKS_SUBSCRIPTION_EXPIRED_REMOVE_FORMAT), aMsg));
			break;
		case BOOKS_NOT_ENTITLED:
			// Without names to list, no dialog is shown.
			if (aMsg == null)
				return;
			b.setPositiveButton(R.string.alert_dialog_ok, null).setMessage(
					String.format(aActivity.getString(MHSystem.MHResources.BOOKS_FOUND_NEITHER_SUBSCRIBED_NOR_BOUGHT_REMOVE_FORMAT), aMsg));
			break;
		case UPDATE_AVAILABLE:
		case MINOR_UPDATE_AVAILABLE:
			b.setTitle(R.string.book_update_available_title).setMessage(aMsg).setPositiveButton(R.string.alert_dialog_ok, null);
			break;
		case UPDATE_NOW:
			b.setTitle(R.string.book_update_available_title).setMessage(aMsg)
					.setPositiveButton(R.string.alert_dialog_updatenow, answer(aHandle))
					.setNegativeButton(R.string.alert_dialog_later, answer(aHandle));
			break;
		case UPDATE_ERROR:
			b.setMessage(aMsg).setPositiveButton(R.string.alert_dialog_ok, null);
			break;
		case UPDATE_IN_PROGRESS:
			// The negative button is labelled OK and only dismisses; the positive one sends the
			// whole task to the back without finishing the activity.
			b.setMessage(R.string.alert_dialog_update_inprogress).setNegativeButton(R.string.alert_dialog_ok, null)
					.setPositiveButton(R.string.alert_dialog_hide, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							aActivity.moveTaskToBack(true);
						}
					});
			break;
		case AUTHENTICATION_FAILED:
			// The dialog is not cancelable, so back and taps outside do nothing and the user must
			// pick a button; both buttons end the activity.
			b.setTitle(R.string.alert_dialog_authenticationFailed_title).setCancelable(false)
					.setMessage(String.format(aActivity.getString(R.string.alert_dialog_authenticationFailed_keyInCstmMsg_format),
							MHConstants.SUPPORT_EMAIL))
					.setPositiveButton(R.string.alert_dialog_support, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							// The e-mail screen is started before this activity finishes.
							MHLauncher.startActivityForEmail(aActivity, new MHLauncher.EmailInfo());
							aActivity.finish();
						}
					}).setNegativeButton(R.string.alert_dialog_dismiss, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							aActivity.finish();
						}
					});
			break;
		default:
			return;
		}
		b.show();
	}

	private static DialogInterface.OnClickListener answer(final MHAlertHandle aHandle) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				// Both UPDATE_NOW buttons get a listener like this one, and the handle tells them
				// apart by aWhich. A null handle leaves the buttons only dismissing.
				if (aHandle != null)
					aHandle.alertView(aDialog, aWhich);
			}
		};
	}
}
