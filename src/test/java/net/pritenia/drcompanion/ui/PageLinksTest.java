package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.PageWebView;
import net.pritenia.drcompanion.Reader;

/**
 * The links of a page that call the app: the e-mail registration and a note's pictures (added,
 * shown full size and deleted).
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {
	private Reader iReader;

	@Before
	public void setUp() throws Exception {
		iReader = new Reader();
		iReader.follow(iReader.url().replace("index.html", "html/ch1.html"));
	}

	@After
	public void tearDown() {
		iReader.end();
	}

	@Test
	public void registrationLinkSendsTheAddress() throws Exception {
		iReader.follow("pritenia-helpviewcontroller-registerforfeedback-button://");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.note_edit)).setText("ann@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> "Registration sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(String.join("\n", iReader.iServer.iRequests).contains("/users/register_device?email=ann@example.org&bookID=" + Reader.BOOK));
		assertTrue(MHSystem.MHPreferences.create().getBoolean(MHSystem.MHPreferences.USERID_REGISTERED));
	}

	@Test
	public void notePictureIsAddedShownAndDeleted() throws Exception {
		iReader.follow("pritenia-notes://onattach?id=0x12345678");
		Activity grid = AppHost.startedChild(iReader.iActivity);
		grid.findViewById(R.id.cameraOpt).performClick();
		Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		PageWebView page = Shadow.extract(iReader.page());
		assertTrue(AppHost.runUntil(() -> String.join("\n", page.iScripts).contains("refreshCurrentAnnotation('[\"file:"), 5000));
		assertTrue(String.join("\n", page.iScripts).contains("0x12345678\\/000.jpeg"));

		iReader.follow("pritenia-notes://onassign?id=0x12345678");
		assertTrue(String.join("\n", page.iScripts).contains("setAnnotationAttachements('[\"file:"));

		grid.findViewById(0).performClick();
		Activity full = AppHost.startedChild(grid);
		page.iScripts.clear();
		full.findViewById(R.id.trashBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> page.iScripts.contains("refreshCurrentAnnotation('');"), 5000));
		assertTrue(full.isFinishing());
	}
}
