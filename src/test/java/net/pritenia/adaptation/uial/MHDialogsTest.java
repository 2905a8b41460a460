/*
 * Checks, under Robolectric, that MHDialogs.showDialog turns an id into an alert dialog on a live
 * activity. Id 135 reports the pressed button to its MHAlertHandle, and id 105 shows no dialog. Id
 * 125 passes the text typed into its note field to the MHEditUserIdIntf set on the instance, then
 * closes.
 */
package net.pritenia.adaptation.uial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * A dialog id shows its dialog and hands the answer back; an id without one shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHDialogsTest {
	private Activity iActivity;

	@Before
	public void setUp() {
		// setUp creates the MHSystem singleton from the application before building the activity,
		// and tearDown destroys it, so no test sees another test's singleton.
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume, so dialogs are shown on a
		// resumed activity.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		MHSystem.iSingleton.destroy();
	}

	@Test
	public void updateNowHandsTheAnswerBack() {
		// A one-element array lets the anonymous handler write the answer, because a captured
		// local must be effectively final. Its 0 differs from BUTTON_POSITIVE (-1), so the
		// assertion fails if the handler never runs.
		final int[] answer = { 0 };
		new MHDialogs().showDialog(iActivity, 135, "New content", new MHDialogs.MHAlertHandle() {
			public void alertView(Object aSender, int aWhich) {
				answer[0] = aWhich;
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the click posted before the answer is read.
		ShadowLooper.idleMainLooper();
		assertEquals(DialogInterface.BUTTON_POSITIVE, answer[0]);
	}

	@Test
	public void registrationTakesTheAddressAndOtherIdsShowNothing() {
		final String[] uid = { null };
		MHDialogs dialogs = new MHDialogs();
		dialogs.iMHEditUserIdIntf = new MHDialogs.MHEditUserIdIntf() {
			public void setUid(String aUid) {
				uid[0] = aUid;
			}

			public String getUid() {
				return "";
			}
		};
		dialogs.showDialog(iActivity, 105, null, null);
		// No dialog exists before id 125 is shown, so null here shows that id 105 produced none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		dialogs.showDialog(iActivity, 125, null, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(net.pritenia.adaptation.R.id.note_edit)).setText("a@b.example");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("a@b.example", uid[0]);
		assertTrue(d.isShowing() == false);
	}
}
