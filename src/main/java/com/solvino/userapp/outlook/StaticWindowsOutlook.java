/*
 * Static entry points that hand each call to the calendar, contacts, notes or email service of one
 * WindowsOutlook object per session. getInstance finds that object in the session variable
 * software/WindowsOutlook, or creates and stores it when it is missing or has lost its Outlook
 * application, and registers it for release when the session ends. The email helpers add lookup by
 * id, delete, mark-as-read and reply, reply-all and forward, and supports answers which
 * capabilities are offered.
 */
package com.solvino.userapp.outlook;

import com.solvino.server.Session;
import com.solvino.userapp.EmailService;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

public class StaticWindowsOutlook {
	public static final String className = "WindowsOutlook";

	/**
	 * Only checks; unlike getInstance it never creates an object. True requires both the cached
	 * object and its Outlook application to be present.
	 */
	public static boolean hasInstance(Session s) {
		WindowsOutlook me = null;
		try {
			me = (WindowsOutlook) s.getVariable("software/WindowsOutlook", 0);
		} catch (Exception e) {} // a failed lookup counts as no instance
		return (me != null && me.getOutlookApplication() != null);
	}

	/**
	 * Every facade method below calls this first, so the first call in a session creates the
	 * Outlook object and later calls reuse it.
	 */
	public static WindowsOutlook getInstance(Session s) {
		WindowsOutlook me = null;
		try {
			me = (WindowsOutlook) s.getVariable("software/WindowsOutlook", 0);
		} catch (Exception e) {} // a failed lookup counts as no instance
		if (me == null || me.getOutlookApplication() == null) {
			Message.message("creating new WindowsOutlook object");
			me = new WindowsOutlook(s);

			// Stored under session scope, so the cached object lasts for this session; the release
			// hook below is attached to the session returned for that same scope.
			s.setVariable("software/WindowsOutlook", me, "session");
			
			// let the session release the Outlook object when it ends
			Session user = s.getSessionFromScope("session");
			if (user != null)
				user.addReleaseHook(me);
			else
				Message.logWarning("StaticWindowsOutlook, no 'user' or 'session' scope available, skipping Outlook release hooks");
			
			Message.message("created new WindowsOutlook object");
		}
		else
			Message.message("reusing cached WindowsOutlook");
		return me;
	}

	// calendar
	public static XmlObject getDefaultCalendarFolderID(Session session) {
		// The folder ID is returned as the text of an XmlObject with no tag.
		return new XmlObject(null, getInstance(session).getCalendarService().getDefaultFolderID());
	}
	public static void refreshCalendarFolders(Session session, XmlObject data) {
		getInstance(session).getCalendarService().refreshFolders(data);
	}
	public static void refreshCalendarInFolder(Session session, XmlObject folder) {
		getInstance(session).getCalendarService().refreshInFolder(folder);
	}
	public static void saveEvent(Session session, XmlObject event) {
		getInstance(session).getCalendarService().save(event);
	}

	// contacts
	public static XmlObject getDefaultContactsFolderID(Session session) {
		return new XmlObject(null, getInstance(session).getContactsService().getDefaultFolderID());
	}
	public static void refreshContactsFolders(Session session, XmlObject data) {
		getInstance(session).getContactsService().refreshFolders(data);
	}
	public static void refreshContactsInFolder(Session session, XmlObject folder) {
		getInstance(session).getContactsService().refreshInFolder(folder);
	}
	public static void saveContact(Session session, XmlObject contact) {
		getInstance(session).getContactsService().save(contact);
	}

	// notes
	public static XmlObject getDefaultNotesFolderID(Session session) {
		return new XmlObject(null, getInstance(session).getNotesService().getDefaultFolderID());
	}
	public static void refreshNotesFolders(Session session, XmlObject data) {
		getInstance(session).getNotesService().refreshFolders(data);
	}
	public static void refreshNotesInFolder(Session session, XmlObject folder) {
		getInstance(session).getNotesService().refreshInFolder(folder);
	}
	public static void saveNote(Session session, XmlObject note) {
		getInstance(session).getNotesService().save(note);
	}

	// email
	public static XmlObject getDefaultEmailFolderID(Session session) {
		return new XmlObject(null, getInstance(session).getEmailService().getDefaultFolderID());
	}
	public static void refreshEmailFolders(Session session, XmlObject data) {
		getInstance(session).getEmailService().refreshFolders(data);
	}
	public static void refreshEmailInFolder(Session session, XmlObject folder) {
		getInstance(session).getEmailService().refreshInFolder(folder);
	}
	public static XmlObject sendEmail(Session session, XmlObject email) {
		return getInstance(session).getEmailService().send(email);
	}
	// the email of that id in a folder filled by refreshEmailInFolder (pages reply, delete, read)
	public static XmlObject getEmail(XmlObject folder, String id) {
		// Builds a fresh id table over the whole folder on each call and returns null when no
		// element has that id.
		return (XmlObject) XmlUtils.buildObjectIdTable(folder, null).get(id);
	}
	/**
	 * Unlike the reply helpers, these casts throw ClassCastException when the service is not
	 * OutlookEmail or the object is not an EmailXmlObject.
	 */
	public static void deleteEmail(Session session, XmlObject email) {
		((OutlookEmail) getInstance(session).getEmailService()).delete(session, (EmailXmlObject) email);
	}
	public static void markEmailAsRead(Session session, XmlObject email) {
		((OutlookEmail) getInstance(session).getEmailService()).markAsRead(session, (EmailXmlObject) email);
	}
	
	/**
	 * Returns null instead of throwing when the email is not an EmailXmlObject or the session's
	 * email service is not OutlookEmail; the reply-all and forward helpers below make the same
	 * checks.
	 */
	public static XmlObject getReplyObject(Session session, XmlObject email) {
		if (!(email instanceof EmailXmlObject)) return null;
		EmailService es = getInstance(session).getEmailService();
		if (!(es instanceof OutlookEmail)) return null;
		return ((OutlookEmail)es).reply((EmailXmlObject)email);
	}
	public static XmlObject getReplyAllObject(Session session, XmlObject email) {
		if (!(email instanceof EmailXmlObject)) return null;
		EmailService es = getInstance(session).getEmailService();
		if (!(es instanceof OutlookEmail)) return null;
		return ((OutlookEmail)es).replyAll((EmailXmlObject)email);
	}
	public static XmlObject getForwardObject(Session session, XmlObject email) {
		if (!(email instanceof EmailXmlObject)) return null;
		EmailService es = getInstance(session).getEmailService();
		if (!(es instanceof OutlookEmail)) return null;
		return ((OutlookEmail)es).forward((EmailXmlObject)email);
	}

	/**
	 * Matching is case-insensitive and covers exactly four names: save, folders, delete and
	 * ReplyAll; every other name returns false, and a null name throws NullPointerException.
	 */
	public static boolean supports(String cap) {
		if (cap.equalsIgnoreCase("save"))
			return true;
		if (cap.equalsIgnoreCase("folders"))
			return true;
		if (cap.equalsIgnoreCase("delete"))
			return true;
		if (cap.equalsIgnoreCase("ReplyAll"))
			return true;
		return false;
	}
}
