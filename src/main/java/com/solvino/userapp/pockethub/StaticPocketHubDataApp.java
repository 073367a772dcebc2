/*
 * Static entry points that take a Session, look up or create one PocketHubDataApp cached in a
 * session variable, and forward each call to the matching service of that instance. Default folder
 * IDs come back as the text of an XmlObject with a null tag. The refresh and save methods fill in
 * or persist the XmlObject passed in. A null service makes its getter throw
 * ServiceUnavailableException, which these methods pass on without declaring it, since it is
 * unchecked.
 */
package com.solvino.userapp.pockethub;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

public class StaticPocketHubDataApp {

    /**
     * Forms the variable key software/PocketHubDataApp, used both to look up and to store the
     * cached instance.
     */
    public static final String className = "PocketHubDataApp";

    /**
     * Creates the instance on the first call and reuses it afterwards. A new instance is stored in
     * the scope named session when the given session can supply that scope; otherwise it is stored
     * in the given session and a warning is logged.
     */
    public static PocketHubDataApp getInstance(Session session) {
        PocketHubDataApp me = (PocketHubDataApp) session.getVariable("software/"+className, 0);
        if (me == null) {
            me = new PocketHubDataApp(session);
            Session s = session.getSessionFromScope("session");
            if (s == null) {
                Message.logWarning("PocketHubDataApp.getInstance doesn't have a 'session' scope; using local");
                s = session;
            }            
            s.setVariable("software/"+className, me);
        }
        return me;
    }

    /**
     * For the XML-backed contacts this text is always default, the only folder ID that
     * refreshInFolder accepts.
     */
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


    public static XmlObject getDefaultEmailFolderID(Session session) {
        return new XmlObject(null, getInstance(session).getEmailService().getDefaultFolderID());
    }

    public static void refreshEmailFolders(Session session, XmlObject data) {
        getInstance(session).getEmailService().refreshFolders(data);
    }

    public static void refreshEmailInFolder(Session session, XmlObject folder) {
        getInstance(session).getEmailService().refreshInFolder(folder);
    }

    public static void sendEmail(Session session, XmlObject email) {
        getInstance(session).getEmailService().send(email);
    }


    public static XmlObject getDefaultCalendarFolderID(Session session) {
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


    /**
     * Both file methods need WindowsComputer to have supplied a files service; without one,
     * getFilesService throws ServiceUnavailableException.
     */
    public static void refreshTopLevelFileFolders(Session session, XmlObject parent) {
        getInstance(session).getFilesService().refreshFolders(parent);
    }

    public static void refreshFilesInFolder(Session session, XmlObject folder) {
        getInstance(session).getFilesService().refreshInFolder(folder);
    }

    /**
     * Simple (static) test that reports if described feature
     * is supported by this app.
     * Supported features:
     *  save
     * @param description Feature to test
     * @return True if feature is supported
     */
    public static boolean supports(String description) {
        // Matching ignores case, so Save or SAVE also returns true; any other description returns
        // false.
        if (description.equalsIgnoreCase("save")) return true;
        return false;
    }

}
