/*
 * Provides static entry points that keep one ActProvider per session and pass each contacts call
 * on to its contacts service. getInstance looks for a cached provider under
 * "software/ActProvider". If there is none, or the cached one has been released, it creates a new
 * provider and stores it with "session" scope. It then registers the provider as a release hook on
 * the session scope, if that scope is available.
 */
package com.solvino.userapp.act;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

public class StaticActProvider {

	public static final String className = "ActProvider";

	public static ActProvider getInstance(Session s) {
		ActProvider me = null;
		try {
			me = (ActProvider) s.getVariable("software/"+className, 0);
		} catch (Exception e) {}
		// A null database means release() has already run on the cached provider.
		if (me == null || me.getActDatabase() == null) {

			Message.message("creating new ActProvider object");
			me = new ActProvider(s);

			s.setVariable("software/"+className, me, "session");

			Session user = s.getSessionFromScope("session");
			// Without a session scope, no hook is registered, so ending the session does not
			// release this provider.
			if (user != null) {
				user.addReleaseHook(me);
			} else {
				Message.logWarning("StaticActProvider, no 'user' or 'session' scope available, skipping Outlook release hooks");
			}
			Message.message("created new ActProvider object");
		} else {
			Message.message("reusing cached ActProvider");
		}
		return me;
	}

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

	public static boolean supports(String s) {
		if (s.equalsIgnoreCase("save")) {
			return false;
		} else {
			return false;
		}
	}
}
