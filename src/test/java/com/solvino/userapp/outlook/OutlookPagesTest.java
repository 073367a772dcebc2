/*
 * Runs the outlook pages of a user session against an XML mailbox file named by pwp.outlook.file,
 * and checks what each page lists and what it writes back to that file. Before each test the file
 * gets an inbox with two mails and a meeting request, two contacts, a recurring appointment and a
 * note, and a new UserHttpSession is made under a temporary PWP_HOME with security set. Pages take
 * their input from powaform variables such as id, contact and email. Two tests go straight through
 * Dispatch to check that folder items come as typed wrappers and that a mail's body is read only
 * once.
 */
package com.solvino.userapp.outlook;

import static org.junit.Assert.*;

import com.jacob.com.Dispatch;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MailItem;
import com.solvino.activex.msoutl9.NameSpace;
import com.solvino.server.Security;
import com.solvino.server.Session;
import com.solvino.server.UserHttpSession;
import com.solvino.util.IsOutlookInstalled;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutlookPagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File file;
	Session user;

	/**
	 * Filled by String.format with the entry id, the subject and the UnRead flag; the To line
	 * holds two addresses.
	 */
	static final String MAIL = "<item MessageClass='IPM.Note' EntryID='%s'><Subject>%s</Subject><SenderName>Bob Brown</SenderName>"
			+ "<SenderEmailAddress>bob@example.com</SenderEmailAddress><To>Ann Smith &lt;ann@example.com&gt;; Cy &lt;cy@example.com&gt;</To>"
			+ "<SentOn>2002-06-03 09:00</SentOn><Body>Noon?</Body><UnRead>%s</UnRead></item>";

	@Before
	public void outlookFile() throws Exception {
		file = tmp.newFile("outlook.xml");
		Files.writeString(file.toPath(), "<outlook CurrentUser='Ann Smith &lt;ann@example.com&gt;'><folder Name='Personal Folders'>"
				+ "<folder Name='Inbox' Default='6'>" + String.format(MAIL, "M1", "Lunch", "true") + String.format(MAIL, "M2", "Report", "false")
				+ "<item MessageClass='IPM.Schedule.Meeting.Request'><Subject>Review</Subject></item></folder>"
				+ "<folder Name='Contacts' Default='10'><item MessageClass='IPM.Contact' EntryID='C1'><FirstName>Bob</FirstName><LastName>Brown</LastName>"
				+ "<Email1Address>bob@example.com</Email1Address></item><item MessageClass='IPM.Contact'><FirstName>Cy</FirstName></item></folder>"
				+ "<folder Name='Calendar' Default='9'><item MessageClass='IPM.Appointment'><Subject>Standup</Subject><Start>2002-06-03 09:00</Start>"
				+ "<End>2002-06-03 09:15</End><Recurrence RecurrenceType='1' Interval='1' DayOfWeekMask='62' PatternEndDate='2002-12-31 00:00'/></item></folder>"
				+ "<folder Name='Notes' Default='12'><item MessageClass='IPM.StickyNote'><Body>Call Bob\nabout lunch</Body></item></folder>"
				+ "</folder></outlook>");
		System.setProperty("pwp.outlook.file", file.getPath());
		IsOutlookInstalled.useCachedCheck = false;
		user = new UserHttpSession(Session.createDummyEmptySession("g"), "u1");
		user.setVariable("PWP_HOME", tmp.getRoot().getPath());
		user.setVariable("security", "true");
		Security.okaySession(user);
	}

	XmlObject page(String name) {
		return user.runPowaFile("outlook/" + name);
	}

	/**
	 * Counts direct children whose tag matches exactly, case included, unlike XmlObject's
	 * case-blind paths.
	 */
	static int count(XmlObject x, String tag) {
		int n = 0;
		for (Iterator i = x.getChildrenIterator(); i.hasNext(); )
			if (tag.equals(((XmlObject) i.next()).getTag())) n++;
		return n;
	}

	@Test
	public void eachKindIsListedThroughItsPage() throws Exception {
		assertEquals("true", page("available").getChild("available").getAllText());
		assertEquals("Outlook/2000", page("available").getChild("version").getAllText());
		XmlObject contacts = page("contacts").getChild("outlook/folder");
		// Both contacts are listed, including the one without an email; FullName is not in the
		// file, so the page builds it from the first and last names.
		assertEquals(2, count(contacts, "contact"));
		assertEquals("Bob Brown", contacts.getChildText("contact/FullName"));
		XmlObject event = page("calendar").getChild("outlook/folder/event");
		assertEquals("-1", event.getChildText("isRecurring"));
		assertEquals("1", event.getChildText("recurrence/type"));
		// The expected value is midnight in the JVM's default time zone, in milliseconds, because
		// SimpleDateFormat is given no zone.
		assertEquals("" + new SimpleDateFormat("yyyy-MM-dd").parse("2002-12-31").getTime(), event.getChildText("recurrence/patternEndDate"));
		// Duration is End minus Start: 09:15 - 09:00 = 15 minutes = 900000 ms.
		assertEquals("" + 15 * 60000, event.getChildText("duration/utc"));
		// A note's subject is the first line of its body.
		assertEquals("Call Bob", page("notes").getChildText("outlook/folder/note/subject"));
		XmlObject inbox = page("email").getChild("outlookmail/folder");
		// The meeting request is not listed as an email, so two of the inbox's three items count.
		assertEquals(2, count(inbox, "email"));
		// M1 was saved with UnRead true, so it is listed as read false.
		assertTrue(inbox.toString().contains("<read>false</read>"));
		user.setVariable("powaform/id", "C1");
		assertEquals("Bob", page("item").getChildText("record/FirstName"));
	}

	@Test
	public void savedContactIsListedAgain() throws Exception {
		user.setVariable("powaform/contact", XmlObject.fromString("<contact><FirstName>Dee</FirstName><LastName>Day</LastName><Email>dee@example.com</Email></contact>"));
		// Saving answers with the new contact's id attribute and writes the contact to the file.
		String id = page("savecontact").getChild("contact").getAttribute("id");
		assertNotNull(id);
		XmlObject contacts = page("contacts").getChild("outlook/folder");
		assertEquals(3, count(contacts, "contact"));
		assertTrue(Files.readString(file.toPath()).contains("dee@example.com"));
	}

	@Test
	public void replyMarkAsReadAndDeleteFindTheMailById() throws Exception {
		// Loads the inbox list first, so the pages below can look up M1 and M2 by id.
		page("email");
		user.setVariable("powaform/id", "M1");
		XmlObject reply = page("reply").getChild("email");
		assertEquals("bob@example.com", reply.getChildText("to"));
		// A reply goes to the sender's address and puts RE: before the subject.
		assertEquals("RE: Lunch", reply.getChildText("subject"));
		assertTrue(page("replyall").getChild("email/to").getAttribute("NotEditable") != null);
		page("read");
		// After read, M1 no longer shows read false, and the file no longer holds UnRead true.
		assertFalse(page("email").toString().contains("<read>false</read>"));
		assertFalse(Files.readString(file.toPath()).contains("<UnRead>true"));
		user.setVariable("powaform/id", "M2");
		page("delete");
		assertEquals(1, count(page("email").getChild("outlookmail/folder"), "email"));
		// Delete moves M2 into a Deleted Items folder, leaving one mail in the inbox.
		assertTrue(Files.readString(file.toPath()).matches("(?s).*Deleted Items.*Report.*"));
	}

	@Test
	public void sentMailGoesToSentItemsOrElseThroughMapi() throws Exception {
		user.setVariable("powaform/email", XmlObject.fromString("<email><to>bob@example.com</to><subject>Hello</subject><body>Hi Bob</body></email>"));
		assertEquals("true", page("send").getChild("sent").getAllText());
		// The sent mail is stored in a Sent Items folder in the file.
		assertTrue(Files.readString(file.toPath()).matches("(?s).*Sent Items.*Hello.*"));
		// a name Outlook can't resolve makes Outlook fail: MAPI sends it
		user.setVariable("powaform/email", XmlObject.fromString("<email><to>Bob</to><subject>Again</subject><body>Hi</body></email>"));
		assertEquals("true", page("send").getChild("sent").getAllText());
	}

	@Test
	public void mailOutlookCannotMakeGoesThroughMapi() throws Exception {
		Files.writeString(file.toPath(), "<outlook><folder Name='Contacts' Default='10'/></outlook>");	// no Inbox
		user.setVariable("powaform/email", XmlObject.fromString("<email><to>bob@example.com</to><subject>Hello</subject><body>Hi Bob</body></email>"));
		assertEquals("true", page("send").getChild("sent").getAllText());
	}

	@Test
	public void folderItemsComeAsTheirKind() {
		// Opens the MAPI namespace through Dispatch without any page; folder 6 is the one the file
		// marks Default='6', the Inbox.
		Dispatch ns = Dispatch.call(new Dispatch("Outlook.Application"), "GetNamespace", "MAPI").toDispatch();
		Items inbox = new NameSpace(ns).getDefaultFolder(6).getItems();
		assertTrue(inbox.getFirst() instanceof MailItem);
		// The Inbox holds three items in the file, and apparentCount answers 2.
		assertEquals(2, inbox.apparentCount());
	}

	@Test
	public void lazyFieldsAreFetchedOnce() {
		page("email");
		// Finds M1 in the folder that the email page left in the session.
		XmlObject mail = StaticWindowsOutlook.getEmail(user.getVariableObject("outlookmail/folder"), "M1");
		assertEquals("Noon?", mail.getChildText("body"));
		Dispatch item = Dispatch.call(new Dispatch("Outlook.Application"), "GetNamespace", "MAPI").toDispatch();
		// Changes M1's body through COM after the first read; the second read still gives the old
		// text, so the body is not fetched again.
		Dispatch.put(Dispatch.call(item, "GetItemFromID", "M1").toDispatch(), "Body", "changed");
		assertEquals("Noon?", mail.getChildText("body"));
	}
}
