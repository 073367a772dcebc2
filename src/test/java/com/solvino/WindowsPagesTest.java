/*
 * Runs the mapi, windows and dial-up pages against files under a fresh temporary PWP_HOME. The
 * path is set both as a session variable and as a system property for each test, and the property
 * is put back afterwards. Fixtures are written with DataPagesTest.write and pages run through
 * DataPagesTest.page with this class's session. The tests then check the answers and what the
 * pages wrote under home, such as the outbox folder and registry.properties.
 */
package com.solvino;

import static org.junit.Assert.*;

import com.solvino.server.Security;
import com.solvino.server.UserHttpSession;
import com.solvino.util.telephony.RegisterDialupSettings;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pages on PWPWin (the stand-in libPWPWin reads and writes under PWP_HOME), in a logged-in session of their own. */
public class WindowsPagesTest {

	File home;
	String oldHome;
	UserHttpSession u;

	@Before
	public void user() throws Exception {
		home = Files.createTempDirectory("pwp").toFile();
		// System.setProperty returns the earlier value, which restore() puts back.
		oldHome = System.setProperty("PWP_HOME", home.getPath());
		u = new UserHttpSession(null, "u");
		u.setVariable("PWP_HOME", home.getPath());
		u.setVariable("security", "true");
		Security.okaySession(u);
	}

	@After
	public void restore() {
		System.setProperty("PWP_HOME", oldHome);
	}

	XmlObject page(String page, String... pairs) {
		return DataPagesTest.page(u, page, pairs);
	}

	/**
	 * Builds one email element. The address is the lower-cased sender name at x.example and the id
	 * is also the day of the date, so ids must be single digits.
	 */
	static String mail(String id, String subject, String from) {
		return "<email><id>" + id + "</id><subject>" + subject + "</subject><from><name>" + from + "</name><address>"
				+ from.toLowerCase() + "@x.example</address></from><date>2002/05/0" + id + " 10:00:00</date><body>Text " + id + "</body></email>";
	}

	@Test
	public void mapiMailsAreListedAndOneIsSent() throws Exception {
		DataPagesTest.write(home, "mapi/inbox.xml", "<inbox>" + mail("1", "Hello", "Ann") + mail("2", "Lunch", "Bob") + "</inbox>");
		assertEquals("true", page("mapi/available").getChildText("available"));
		XmlObject inbox = page("mapi/inbox").getChild("emails/folder");
		// The folder has one child more than the two mails, and the second mail is child 2.
		assertEquals(3, inbox.countChildren());
		assertEquals("Lunch", inbox.getChild(2).getChildText("subject"));
		XmlObject data = page("mapi/email").getChild("mapiemail/folder");
		assertEquals("Windows Default Inbox", data.getChildText("name"));
		// mapi/email answers the sender address under SenderEmail.
		assertEquals("bob@x.example", data.getChild(2).getChildText("SenderEmail"));
		assertEquals("Text 2", data.getChild(2).getChildText("body"));
		XmlObject slow = page("mapi/slowemail").getChild("folders/folder");
		assertEquals("Ann", slow.getChild(1).getChild("from").getText());
		// Only the presence of a utc form of the date is checked.
		assertNotNull(slow.getChildText("email/date/utc"));

		// Two recipients are separated by a comma and a space; the saved outbox file holds the
		// second one as its child 1.
		assertEquals("true", page("mapi/send", "email/to", "ann@x.example, cy@x.example", "email/subject", "Re: Lunch", "email/body", "Yes").getText());
		File[] sent = new File(home, "mapi/outbox").listFiles();
		assertEquals(1, sent.length);
		XmlObject m = XmlObject.fromString(Files.readString(sent[0].toPath()));
		assertEquals("cy@x.example", m.getChild(1).getText());
		assertEquals("Re: Lunch", m.getChildText("subject"));
		// An attachment path that does not exist makes the send answer something other than true.
		assertNotEquals("true", page("mapi/send", "email/to", "cy@x.example", "email/attachments", "/no/such/file").getText());
	}

	@Test
	public void mapiContactsGetTheirFullFieldsOnce() throws Exception {
		File f = DataPagesTest.write(home, "mapi/contacts.xml", "<contacts>"
				+ "<contact><id>c1</id><FullName>Ann Smith</FullName><LastName>Smith</LastName><WorkPhone>0201</WorkPhone><FirstName>Ann</FirstName><Company>Acme</Company></contact>"
				+ "<contact><id>c2</id><FullName>Bob Stone</FullName><Company>Stone Ltd</Company></contact></contacts>");
		XmlObject folder = page("mapi/contacts").getChild("mapicontacts/folder");
		assertEquals(3, folder.countChildren());
		XmlObject ann = folder.getChild(1);
		assertEquals("c1", ann.getAttribute("id"));
		assertEquals("0201", ann.getChildText("WorkPhone"));
		assertEquals("Ann", ann.getChildText("FirstName"));
		assertEquals("Acme", ann.getChildText("Company"));
		assertEquals("Stone", folder.getChild(2).getChildText("LastName"));
		// The file is changed after the listing, but the stored mapicontacts must not show the
		// change, and FirstName must appear once, so full fields were fetched once and kept.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("Acme", "Other"));
		String again = u.getVariableObject("mapicontacts").toString();
		assertFalse(again.contains("Other"));
		assertEquals(again.indexOf("<FirstName>"), again.lastIndexOf("<FirstName>"));
	}

	@Test
	public void modemsAreListedAndDialupSettingsWrittenToTheRegistry() throws Exception {
		// Each modem is a name and a number joined by |, and entries are separated by ;. The
		// dial-up page below picks the entry whose number is lineID 1.
		DataPagesTest.write(home, "server/pwpwin.properties", "modems=Standard Modem|0;ISDN Card|1\n");
		XmlObject modems = page("windows/modems").getChild("modems");
		assertEquals(2, modems.countChildren());
		assertEquals("ISDN Card", modems.getChild(1).getChildText("name"));
		u.setVariable("user/server/DialUp/modem/lineID", "1");
		u.setVariable("user/server/DialUp/UserName", "phone");
		XmlObject dialup = page("windows/dialup/analog");
		assertEquals("ISDN Card", dialup.getChildText("DeviceName"));
		assertEquals("1", dialup.getChildText("LineID"));
		String registry = Files.readString(new File(home, "server/registry.properties").toPath());
		// The file escapes the backslash, so the four backslashes in the Java literal stand for
		// the two in the file.
		assertTrue(registry.contains("Telephony\\\\username=phone"));
	}

	@Test
	public void dialinPasswordIsSixteenRandomLetters() {
		String p = RegisterDialupSettings.generateRandomPassword();
		// Besides the format, two calls must differ, which could fail only by chance.
		assertTrue(p, p.matches("[a-z]{16}") && !p.equals(RegisterDialupSettings.generateRandomPassword()));
	}

	@Test
	public void userNameFoldersAndShellLinksComeFromThisMachine() throws Exception {
		// Compared with the user.name of the running JVM.
		assertEquals(System.getProperty("user.name"), page("windows/username").getText());
		assertNotNull(page("windows/folders").getChildText("MyDocuments"));
		File target = DataPagesTest.write(home, "docs/report.txt", "r");
		File link = new File(home, "report.lnk");
		// The .lnk file here is a symbolic link, and the answer must equal its target's canonical
		// path.
		Files.createSymbolicLink(link.toPath(), target.toPath());
		assertEquals(target.getCanonicalPath(), page("windows/shelllink", "file", link.getPath()).getText());
	}
}
