/*
 * Tests the app's own link schemes, followed from inside a page of the reader that setUp opens at
 * html/ch1.html. Registration follows the feedback link, types an address into the dialog, and
 * expects the server request, a toast and a stored preference. The note tests follow
 * pritenia-notes links to open a note's picture grid. They feed it pictures through the picker
 * result that the camera button waits for, then check the scripts sent to the page and the
 * full-size view. Private fields are read by reflection to see which picture that view holds and
 * where it sits.
 */
package net.pritenia.drcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppHost;
import net.pritenia.drcompanion.PageWebView;
import net.pritenia.drcompanion.Reader;

/**
 * The links of a page that call the app: the e-mail registration and a note's pictures (added,
 * shown full size and deleted, and scrolled through).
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
		// Following this link shows a dialog whose note_edit field takes the address.
		iReader.follow("pritenia-helpviewcontroller-registerforfeedback-button://");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.note_edit)).setText("ann@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> "Registration sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(String.join("\n", iReader.iServer.iRequests).contains("/users/register_device?email=ann@example.org&bookID=" + Reader.BOOK));
		// After a successful send, USERID_REGISTERED must be true in the app's preferences.
		assertTrue(MHSystem.MHPreferences.create().getBoolean(MHSystem.MHPreferences.USERID_REGISTERED));
	}

	private static File picture() throws Exception {
		// A blank 40 by 30 PNG in a temporary file, handed back as the picker's result.
		File picture = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	/** The note's gallery, with pictures added as the camera button's picker returns them. */
	private Activity gallery(int aPictures) throws Exception {
		// The id is the one the note tests use in the page; the grid opens as a child of the
		// reader.
		iReader.follow("pritenia-notes://onattach?id=0x12345678");
		Activity grid = AppHost.startedChild(iReader.iActivity);
		for (int i = 0; i < aPictures; i++) {
			grid.findViewById(R.id.cameraOpt).performClick();
			// Each press starts a picker for a result; answering it with RESULT_OK and the file's
			// URI adds one picture.
			shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(picture())));
		}
		// Lets pending work run once, so the grid has laid out every added picture.
		AppHost.runUntil(() -> true, 0);
		return grid;
	}

	/**
	 * getDeclaredField does not search superclasses, so the field must be declared on the object's
	 * own class.
	 */
	private static Object field(Object aObject, String aName) throws Exception {
		java.lang.reflect.Field f = aObject.getClass().getDeclaredField(aName);
		f.setAccessible(true);
		return f.get(aObject);
	}

	/** The full view shows the picture at aIndex: its view is in the container, at its page. */
	private static void assertShown(Activity aFull, int aIndex) throws Exception {
		assertEquals(aIndex, field(aFull, "iCurrentIndex"));
		View shown = (View) field(aFull.findViewById(R.id.scrollView), "iCurrentView");
		assertSame(aFull.findViewById(R.id.scrollViewCont), shown.getParent());
		// Pictures sit side by side, one scroll view width apart, so picture i is at x = i ×
		// width; for example, index 2 in a view 320 pixels wide is at 640.
		assertEquals(aIndex * aFull.findViewById(R.id.scrollView).getWidth(), ((AbsoluteLayout.LayoutParams) shown.getLayoutParams()).x);
	}

	@Test
	public void fullViewShowsItsPictureAfterADeleteAndAResume() throws Exception {
		Activity grid = gallery(4);
		// Grid cells have ids equal to their picture index, so id 1 is the second picture.
		grid.findViewById(1).performClick();
		Activity full = AppHost.startedChild(grid);
		assertShown(full, 1);
		// the second of four goes: the third takes its place and shows
		full.findViewById(R.id.trashBtn).performClick();
		// Confirming the dialog deletes the picture being shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> true, 0);
		assertShown(full, 1);
		// the last one, shown again when the user comes back to the app
		full.findViewById(R.id.nextBtn).performClick();
		AppHost.runUntil(() -> true, 0);
		assertShown(full, 2);
		// Pausing and resuming through the Instrumentation runs the activity's own lifecycle code;
		// the relayout after it must still keep picture 2 in place.
		android.app.Instrumentation host = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		host.callActivityOnPause(full);
		host.callActivityOnResume(full);
		full.findViewById(R.id.scrollView).requestLayout();
		AppHost.runUntil(() -> true, 0);
		assertShown(full, 2);
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void gridScrolledToItsEndShowsTheLastPictures() throws Exception {
		Activity grid = gallery(20);
		ViewGroup cells = (ViewGroup) grid.findViewById(R.id.scrollViewCont);
		assertNotNull(cells.findViewById(0));
		// Asks to scroll by the whole content height, which is more than the visible area, to
		// reach the end.
		grid.findViewById(R.id.scrollView).scrollTo(0, cells.getHeight());
		AppHost.runUntil(() -> true, 0);
		assertTrue(grid.findViewById(R.id.scrollView).getScrollY() > 0);
		// the rows in view, from the one the top cuts to the last
		assertNotNull(cells.findViewById(12));
		assertNotNull(cells.findViewById(19));
	}

	@Test
	public void notePictureIsAddedShownAndDeleted() throws Exception {
		iReader.follow("pritenia-notes://onattach?id=0x12345678");
		Activity grid = AppHost.startedChild(iReader.iActivity);
		grid.findViewById(R.id.cameraOpt).performClick();
		// The camera button starts an ACTION_GET_CONTENT picker rather than the camera.
		Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		PageWebView page = Shadow.extract(iReader.page());
		// Adding a picture makes the app call refreshCurrentAnnotation with a list of file URLs.
		assertTrue(AppHost.runUntil(() -> String.join("\n", page.iScripts).contains("refreshCurrentAnnotation('[\"file:"), 5000));
		// The picture is stored as 000.jpeg in a folder named by the note id; its slash is escaped
		// in the script text.
		assertTrue(String.join("\n", page.iScripts).contains("0x12345678\\\\/000.jpeg"));

		iReader.follow("pritenia-notes://onassign?id=0x12345678");
		// Following onassign sends the same list to the page through setAnnotationAttachements.
		assertTrue(String.join("\n", page.iScripts).contains("setAnnotationAttachements('[\"file:"));

		grid.findViewById(0).performClick();
		Activity full = AppHost.startedChild(grid);
		// Cleared so that the check below sees only scripts sent after the delete.
		page.iScripts.clear();
		full.findViewById(R.id.trashBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the only picture refreshes the note with an empty string and closes the full
		// view.
		assertTrue(AppHost.runUntil(() -> page.iScripts.contains("refreshCurrentAnnotation('');"), 5000));
		assertTrue(full.isFinishing());
	}
}
