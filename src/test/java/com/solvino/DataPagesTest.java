/*
 * Runs server pages end to end in a logged-in session. Each test builds a UserHttpSession whose
 * PWP_HOME is a fresh temporary directory and writes the files a page reads under it. It then
 * drives the page through page(), which turns name/value pairs into request parameters, runs the
 * page in an HttpRequestSession and parses the printed answer back with XmlObject.fromString. The
 * assertions walk that tree with getChild paths, countChildren and getText, or read back the files
 * and session variables the page changed. page() and write() are static and reused by the other
 * page test classes.
 */
package com.solvino;

import static org.junit.Assert.*;

import com.solvino.contacts.Search;
import com.solvino.email.UnixInbox;
import com.solvino.server.HttpRequestSession;
import com.solvino.server.Security;
import com.solvino.server.Session;
import com.solvino.server.SessionFactoryBase;
import com.solvino.server.UserHttpSession;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The pages of the jobs that need nothing from Windows, each run in a logged-in session of its own. */
public class DataPagesTest {

	/**
	 * Set by user(), so a test has to call user() before it passes home to write().
	 */
	File home;

	/**
	 * Makes a session with its own temporary home holding an empty user folder, then passes it
	 * through Security so that pages answer instead of refusing.
	 */
	UserHttpSession user() throws Exception {
		home = Files.createTempDirectory("pwp").toFile();
		new File(home, "user").mkdirs();
		UserHttpSession u = new UserHttpSession(null, "u");
		u.setVariable("PWP_HOME", home.getPath());
		u.setVariable("security", "true");
		Security.okaySession(u);
		return u;
	}

	/** the page's answer as the phone reads it */
	static XmlObject page(UserHttpSession u, String page, String... pairs) {
		// The LinkedHashMap keeps the parameters in the order given. Pairs are read as name then
		// value, so an odd count throws ArrayIndexOutOfBoundsException at the last name.
		Map params = new LinkedHashMap();
		for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
		// The answer is printed and parsed again, so the tests see only what survives as XML text:
		// any held Java object comes back as its string, and whitespace-only text between elements
		// is dropped by the parser.
		return XmlObject.fromString(new HttpRequestSession(u, params, null).runPowaFile(page).toString());
	}

	/**
	 * Creates the parent folders first; Files.writeString writes UTF-8 and replaces any earlier
	 * content, and the file is returned for later checks.
	 */
	static File write(File home, String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void contactsAreSearchedAddedAndSelected() throws Exception {
		UserHttpSession u = user();
		write(home, "user/addresses.xml", "<pwpaml>"
				+ "<record><FullName>Ann Smith</FullName><LastName>Smith</LastName><Email>ann@x.example</Email></record>"
				+ "<record><FullName>Bob Stone</FullName><LastName>Stone</LastName><Email>bob@x.example</Email></record>"
				+ "<record><FullName>Cy Jones</FullName><LastName>Jones</LastName></record></pwpaml>");
		// A lower-case s matches the two records whose last names start with S, and the record
		// without one must not appear.
		XmlObject found = page(u, "contacts/search", "firstLetter", "s").getChild("pwpaml");
		assertEquals(2, found.countChildren());
		assertFalse(found.toString().contains("Jones"));
		// Adding a contact answers the new record, whose FileAs the test expects in the form last
		// name, comma, first name.
		assertEquals("Sharp, Dan", page(u, "contacts/new", "FullName", "Dan Sharp", "Mobile", "0777").getChildText("address_new_object/record/FileAs"));
		// Three matches now show that the added contact was kept, and the upper-case S matches
		// just as the lower-case one did.
		assertEquals(3, page(u, "contacts/search", "firstLetter", "S").getChild("pwpaml").countChildren());
		assertTrue(Files.readString(new File(home, "user/addresses.xml").toPath()).contains("<MobilePhone>0777</MobilePhone>"));
		// Each chosen contact is a parameter named contact-selection/ plus any suffix, with the
		// encoded name as its value. The answer joins the addresses with semicolons in the order
		// given and keeps the records in contactsto, which is named after selectField.
		XmlObject sel = page(u, "contacts/select", "selectField", "to", "contact-selection/a", "Ann0Smith", "contact-selection/b", "Bob0Stone");
		assertEquals("ann@x.example;bob@x.example", sel.getChildText("value"));
		assertEquals(2, u.getVariableObject("contactsto").countChildren());
		// The third record has no email, so it adds nothing to value, yet contactscc still counts
		// two chosen records.
		assertEquals("ann@x.example", page(u, "contacts/select", "selectField", "cc", "contact-selection/a", "Ann0Smith", "contact-selection/c", "Cy0Jones").getChildText("value"));
		assertEquals(2, u.getVariableObject("contactscc").countChildren());
		page(u, "contacts/edit", "FullName", "Ann Smyth", "Email", "ann@y.example");
		assertTrue(Files.readString(new File(home, "user/addresses.xml").toPath()).contains("<FullName>Ann Smyth</FullName>"));
		// Encoding turns the space into 0. Decoding is given the encoded text with a leading
		// underscore and answers the plain name without it.
		assertEquals("Ann0Smith", page(u, "contacts/encode", "text", "Ann Smith").getText());
		assertEquals("Ann Smith", page(u, "contacts/decode", "text", "_Ann0Smith").getText());
	}

	@Test
	public void multipleSearchTakesEachLetter() {
		// Built in memory, so multipleSearch is called directly with a dummy session and no page
		// or home.
		XmlObject list = XmlObject.fromString("<pwpaml><record><LastName>Ames</LastName></record>"
				+ "<record><LastName>Berg</LastName></record><record><LastName>Cole</LastName></record></pwpaml>");
		Session s = Session.createDummyEmptySession("m");
		// Each character is its own first letter: a and c pick the first and third records, and
		// getAllText joins their last names with nothing between them.
		s.setVariable("multipleFirstLetter", "ac");
		assertEquals("AmesCole", Search.multipleSearch(list, s).getAllText());
	}

	@Test
	public void unixInboxGivesEachMessage() throws Exception {
		UserHttpSession u = user();
		// Each message opens with a From line and its headers end at a blank line. The second body
		// ends with a line starting with >From.
		write(home, "user/inbox", "From ann@x.example Mon Jan  7 10:00:00 2002\nFrom: Ann Smith <ann@x.example>\n"
				+ "Date: Mon, 7 Jan 2002 10:00:00\nSubject: Lunch\n\nAt 1?\n2 of us, \"soon\"\n\n"
				+ "From bob@x.example Tue Jan  8 10:00:00 2002\nFrom: bob@x.example (Bob Stone)\n"
				+ "Date: Tue, 8 Jan 2002 10:00:00\nSubject: Re: Lunch\nX-Mailer: pine\n\nYes\n>From here\n");
		XmlObject emails = page(u, "email/unixinbox").getChild("emails");
		assertEquals(2, emails.countChildren());
		XmlObject first = emails.getChild(0);
		assertEquals("ann@x.example", first.getChildText("from/email"));
		assertEquals("Ann Smith", first.getChildText("from/name"));
		// Header values keep the space that follows the colon.
		assertEquals(" Mon, 7 Jan 2002 10:00:00", first.getChildText("date"));
		assertEquals(" Lunch", first.getChildText("subject"));
		// The expected body joins its lines with nothing between them, so the line breaks are not
		// text inside body.
		assertEquals("At 1?2 of us, \"soon\"", first.getChild("body").getAllText());
		XmlObject second = emails.getChild(1);
		assertEquals("Bob Stone", second.getChildText("from/name"));
		// A header with no element of its own is kept whole under extra-header.
		assertEquals("X-Mailer: pine", second.getChildText("extra-header"));
		// The leading > of the last body line is dropped.
		assertEquals("YesFrom here", second.getChild("body").getAllText());
	}

	@Test
	public void fromHeaderForms() {
		// parseFrom answers email before name, removes the quotes around the name and keeps the
		// comma inside them.
		assertEquals("<from><email>a@x.example</email><name>Doe, Ann</name></from>",
				UnixInbox.parseFrom("From: \"Doe, Ann\" <a@x.example>").toString());
		assertEquals("<from><email>a@x.example</email></from>", UnixInbox.parseFrom("From: <a@x.example>").toString());
		// Without angle brackets the whole text becomes the name and email is left empty.
		assertEquals("<from><email/><name>Ann Smith</name></from>", UnixInbox.parseFrom("From: Ann Smith").toString());
	}

	@Test
	public void folderIsListedWithItsParent() throws Exception {
		UserHttpSession u = user();
		File dir = new File(home, "docs");
		new File(dir, "sub").mkdirs();
		write(home, "docs/Report.TXT", "hello");
		XmlObject folder = page(u, "browse/folder", "path", dir.getPath()).getChild("folder");
		assertEquals(home.getPath(), folder.getChildText("parent/path"));
		String items = "";
		// Children 0 to 3 of the folder are skipped, so items start at index 4; the loop stops at
		// the first null from getChild(int).
		for (int i = 4; folder.getChild(i) != null; i++) {
			XmlObject item = folder.getChild(i);
			items += item.getChildText("name") + ":" + item.getChildText("ext") + ":" + item.getChildText("size") + ":" + item.getChildText("folder") + " ";
		}
		// Either order is accepted. The name loses its extension, ext comes lower-cased, size is
		// the 5 bytes of hello, and only the subfolder has folder true.
		assertTrue(items, items.equals("Report:txt:5:null sub:null:null:true ") || items.equals("sub:null:null:true Report:txt:5:null "));
	}

	@Test
	public void filesListingGoesPastABrokenLink() throws Exception {
		UserHttpSession u = user();
		File b = write(home, "docs/b.txt", "hello");
		// The link points at a path that does not exist. The listing must still give the regular
		// file, whose name attribute is its full path.
		Files.createSymbolicLink(new File(home, "docs/a").toPath(), new File(home, "gone").toPath());
		assertEquals(b.getPath(), page(u, "pockethub/files", "path", b.getParent()).getChild("folder/file").getAttribute("name"));
	}

	@Test
	public void queryRowsAsXmlAndABadQuerysError() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection
		// closes, so the page can still reach its table.
		String url = "jdbc:h2:mem:inventory;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table Items(id int, name varchar(20)); insert into Items values (1, 'bolt'), (2, 'nut')");
		}
		// The page is given the jdbc:odbc:InventoryTest url; this property carries the H2 url
		// under that data source name.
		System.setProperty("odbc.InventoryTest", url);
		UserHttpSession u = user();
		XmlObject db = page(u, "database/search", "url", "jdbc:odbc:InventoryTest", "query", "select * from Items order by id").getChild("database");
		// Child 1 is the second row by id; H2 reports the unquoted column names in upper case.
		assertEquals("<record><item name=\"ID\">2</item><item name=\"NAME\">nut</item></record>", db.getChild(1).toString());
		String error = page(u, "database/search", "url", "jdbc:odbc:InventoryTest", "query", "select * from Nothing").getChildText("error");
		// H2 upper-cases the unquoted table name in its message, hence NOTHING.
		assertTrue(error, error.startsWith("database query error") && error.contains("NOTHING"));
		try (Connection c = DriverManager.getConnection(url)) {	// the pages' connections are closed
			// Counts the sessions open on the database. Only this one may remain, so both pages,
			// the failed query included, must have closed their connections.
			ResultSet open = c.createStatement().executeQuery("select count(*) from information_schema.sessions");
			open.next();
			assertEquals(1, open.getInt(1));
		}
	}

	@Test
	public void noteIsSavedAndListedWithItsFirstLineAsSubject() throws Exception {
		UserHttpSession u = user();
		// The subject is the first line of the body.
		assertEquals("Buy milk", page(u, "pockethub/notes/save", "note/body", "Buy milk\nand bread").getChildText("note/subject"));
		XmlObject folder = page(u, "pockethub/notes").getChild("folders/folder");
		assertEquals("PocketHub", folder.getChildText("name"));
		assertEquals("Buy milk\nand bread", folder.getChildText("note/body"));
		assertEquals("Buy milk", folder.getChildText("note/subject"));
		// A single file in notes/data shows that the save wrote exactly one note.
		assertEquals(1, new File(home, "user/notes/data").list().length);
	}

	@Test
	public void demoFolders() throws Exception {
		XmlObject folders = page(user(), "demo/notes").getChild("folders");
		assertEquals(2, folders.countChildren());
		assertEquals("Susan's Shopping list", folders.getChild(1).getChildText("name"));
		assertEquals("buy flowers for Susan", folders.getChildText("folder/note/subject"));
	}

	@Test
	public void smsIsSentThroughTheOperatorOfTheSettings() throws Exception {
		// Called only to create home; the session it returns is replaced below by one built on a
		// global session.
		user();
		write(home, "config/smsconfiglist.xml", "<smsconfiglist><operator><number>+44 7700</number><sequence><send/></sequence>"
				+ "<send><us>AT+CMGS=<numbertosendto/><cr/><messagetosend/></us></send></operator></smsconfiglist>");
		// The system property points at the new home only while the global session is built, and
		// finally puts the previous value back.
		String old = System.setProperty("PWP_HOME", home.getPath());
		UserHttpSession u;
		try {
			u = new UserHttpSession(new SessionFactoryBase().getGlobalSession(), "u");
		} finally {
			System.setProperty("PWP_HOME", old);
		}
		u.setVariable("security", "true");
		Security.okaySession(u);
		// The expected text dials the operator number with + written as 00. The send sequence then
		// fills in numbertosendto and messagetosend, and cr becomes a line break.
		assertEquals("+++ATDT0044 7700\nAT+CMGS=07700900123\nMeet at 10",
				page(u, "sms/send", "message/to", "07700900123", "message/text", "Meet at 10").getText());
	}

	@Test
	public void shellCommandOutputIsRead() throws Exception {
		// A session never passed through Security gets an answer tagged denied.
		assertEquals("denied", page(new UserHttpSession(null, "stranger"), "shell/start").getTag());
		UserHttpSession u = user();
		assertTrue(page(u, "shell/start").getChildText("id").startsWith("cmd"));
		page(u, "shell/write", "line", "echo hello from the shell");
		// The command runs apart from the page, so the pause gives its output time to arrive
		// before shell/read.
		Thread.sleep(500);
		XmlObject read = page(u, "shell/read");
		assertEquals("hello from the shell\n", read.getChildText("output"));
		assertEquals("true", read.getChildText("open"));
		page(u, "shell/release");
		// After release the shell variable reads as an empty string.
		assertEquals("", u.getVariable("shell"));
	}
}
