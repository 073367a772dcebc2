/*
 * Static entry points that take a Session, fetch or create that session's MapiDataApp, and forward
 * to its contacts, notes, email or files service. The instance is looked up under
 * "software/MapiDataApp". When absent, it is created and stored in the "session" scope for later
 * calls. Notes and files calls reach getters that throw ServiceUnavailableException. supports
 * returns false for every name, and the reply and forward builders return empty XmlObjects.
 */
package com.solvino.userapp.mapi;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

public class StaticMapiDataApp {

	public final static String className = "MapiDataApp";

	public static MapiDataApp getInstance(Session s) {
		// one instance is kept per session
		MapiDataApp me = (MapiDataApp) s.getVariable("software/"+className, 0);
		// When no instance is found, a new one is created and stored under the same key in the
		// "session" scope.
		if(me == null) {
			me = new MapiDataApp(s);
			s.getSessionFromScope("session").setVariable("software/"+className,me);
		}
		return me;
	}

	public static XmlObject getDefaultContactsFolderID(Session session) {
		// Wraps the folder id, "default" for contacts, in a text-only XmlObject with a null tag.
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

	public static XmlObject getDefaultNotesFolderID(Session session) {
		// getNotesService always throws ServiceUnavailableException, so this and the other notes
		// calls fail before reaching any service.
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
		// Returns "true" or "false" from MapiEmail.send, or null when the email is null.
		return getInstance(session).getEmailService().send(email);
	}

	public static boolean supports(String call) {
		// Both branches return false, so no call name is reported as supported.
		if(call.equalsIgnoreCase("save")) return false;
		return false;
	}

	public static XmlObject getReplyObject(Session session, XmlObject email) {
		return new XmlObject();
	}

	public static XmlObject getReplyAllObject(Session session, XmlObject email) {
		return new XmlObject();
	}
	
	public static XmlObject getForwardObject(Session session, XmlObject email) {
		return new XmlObject();
	}

	public static void refreshTopLevelFileFolders(Session session, XmlObject parent) {
		// getFilesService always throws ServiceUnavailableException, as it does for
		// refreshFilesInFolder.
		getInstance(session).getFilesService().refreshFolders(parent);
	}

	public static void refreshFilesInFolder(Session session, XmlObject folder) {
		getInstance(session).getFilesService().refreshInFolder(folder);
	}


}
