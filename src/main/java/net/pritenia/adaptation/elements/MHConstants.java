package net.pritenia.adaptation.elements;

/**
 * Server addresses and other constants taken from the customisation. They hold the schema's
 * defaults from the start; create() refreshes them once the cstm asset has been applied.
 */
public class MHConstants {
	public static String BOOK_SERVER_URL;
	/** The books list; "filter=..." is appended. */
	public static String AllBooksDownloadURLString;
	/** A book's info page; "bookID=..." is appended. */
	public static String BookInfoPageForBookID;
	/** E-mail registration: e-mail, book id, first name, last name, device id. */
	public static String REGISTER_4_INFO_URL_FORMAT;
	public static String SUPPORT_EMAIL;
	/** null: the viewer shows the book's short name. */
	public static String fixedViewerTitle;
	public static final byte[] CR_LF = { '\r', '\n' };

	static {
		create();
	}

	public static void create() {
		BOOK_SERVER_URL = MHCustomisation.bookServerUrl();
		AllBooksDownloadURLString = BOOK_SERVER_URL + "/books/books_list?";
		BookInfoPageForBookID = BOOK_SERVER_URL + "/books/info_page?";
		REGISTER_4_INFO_URL_FORMAT = MHCustomisation.registerServerUrl()
				+ "/users/register_device?email=%s&bookID=%s&first_name=%s&last_name=%s&device_id=%s";
		SUPPORT_EMAIL = MHCustomisation.supportEmail();
		fixedViewerTitle = MHCustomisation.fixedViewerTitle();
	}
}
