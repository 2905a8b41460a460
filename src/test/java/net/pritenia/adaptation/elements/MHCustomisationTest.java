/*
 * Checks how customisation values are read. The bundled asset sets the book and registration
 * servers and the constants built from them. A JSON file read against the schema packs colour
 * arrays into a colour and skips values of the wrong type. A book's own files set a resource text
 * and an email registration URL. tearDown resets the schema and the constants so each test starts
 * from the defaults.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.graphics.Color;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * The customisation asset sets the servers, and the schema's rules for its values; a book's own
 * files set its texts and its registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MHCustomisationTest {

	@Before
	public void setUp() {
		MHSystem.iSingleton.create(MHSystem.class, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Frees the schema values a test read, and rebuilding the constants then drops the servers
		// the asset set.
		MHCustomisation.destroyCstmSchema(MHCustomisation.cstmSchema, MHCustomisation.cstmSchema.length);
		MHConstants.create();
		MHSystem.iSingleton.destroy();
	}

	@Test
	public void customisationTakesTheServersFromTheAsset() {
		MHCustomisation.create();
		// The test asset points every server at a local address on port 8765.
		assertEquals("http://127.0.0.1:8765", MHCustomisation.bookServerUrl());
		assertEquals("http://127.0.0.1:8765", MHConstants.BOOK_SERVER_URL);
		assertEquals("http://127.0.0.1:8765", MHCustomisation.registerInstitutionalServerUrl());
		assertTrue(MHConstants.REGISTER_4_INFO_URL_FORMAT.startsWith("http://127.0.0.1:8765/"));
	}

	@Test
	public void colourVectorsArePackedAndWrongTypesIgnored() throws Exception {
		File f = File.createTempFile("cstm", null);
		// supportEmail is given a number where the schema expects text, so that value must be
		// ignored.
		MHUtils.MHString.writeStringToFile("{\"storeTintRGBA\":[255,0,0,50],\"supportEmail\":5,\"viewerTitle\":\"T\"}",
				f.getPath());
		// A resource id count of 0 reads the schema values only.
		MHCustomisation.readCstmSchemeFrom(f.getPath(), MHCustomisation.cstmSchema, MHCustomisation.cstmSchema.length,
				MHCustomisation.cstmResourceIds, 0, false);
		// The four values come back as one colour, with an alpha of 50 expected as 127 of 255.
		assertEquals(Color.argb(127, 255, 0, 0), MHCustomisation.storeTintColour());
		// The wrongly typed value was skipped, so the default address stays.
		assertEquals("support@app.example", MHCustomisation.supportEmail());
		assertEquals("T", MHCustomisation.fixedViewerTitle());
	}

	@Test
	public void aBooksFilesSetItsTextsAndItsRegistration() throws Exception {
		MHCustomisation.create();
		File f = File.createTempFile("cstm", null);
		MHUtils.MHString.writeStringToFile("{\"53\":\"My shelf\"}", f.getPath());
		// Here the full resource id count is passed, so keyed entries can set resource texts as
		// well.
		MHCustomisation.readCstmSchemeFrom(f.getPath(), MHCustomisation.cstmSchema, MHCustomisation.cstmSchema.length,
				MHCustomisation.cstmResourceIds, MHCustomisation.cstmResourceIds.length, false);
		assertEquals("My shelf", MHSystem.MHResources.get().getString(MHSystem.MHResources.BOOK_LIST_TITLE));

		// the book's own registration server, with the parameters it takes
		String cstm = MHUrlBuilder.getBookCstmPath("pulmo_revision_1_0");
		new File(cstm).mkdirs();
		// The url carries its own query, and the other two fields name the parameters the email
		// and the book id are sent under.
		MHUtils.MHString.writeStringToFile("{\"url\":\"https://register.example/device?app=drc\",\"email\":\"email\",\"bookID\":\"bookID\"}",
				cstm + "emailRegistration");
		assertTrue(MHCustomisation.haveEmailRegistrationUrlForId("pulmo_revision_1_0"));
		// The email parameter is joined with '&' because the URL already has a query.
		assertTrue(MHCustomisation.emailRegistrationUrlForId("pulmo_revision_1_0", "ann@example.org")
				.startsWith("https://register.example/device?app=drc&email=ann@example.org&bookID="));
	}
}
