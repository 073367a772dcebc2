/*
 * Static facade that lets outside callers reach a session's SlowMapiDataApp without holding a
 * reference. Each method gets or creates the per-session instance, picks a service and forwards
 * the call. The contacts, notes and files entry points all end in the ServiceUnavailableException
 * thrown by the data app. Only the email methods do any work.
 */
package com.solvino.userapp.slowmapi;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

/**
 * Data app that handles MAPI calls.
 * This class can have its public static methods called directly from outside the class.
 */

public class StaticMapiDataApp {

    /**
     * Part of the session variable key, software/SlowMapiDataApp, that holds the cached instance.
     */
    public final static String className = "SlowMapiDataApp";

    public static SlowMapiDataApp getInstance(Session session) {
	// Looks the instance up by session variable; the second argument to getVariable is passed as
	// 0.
	SlowMapiDataApp me = (SlowMapiDataApp)
	    session.getVariable( "software/" + className , 0);
	if ( me == null ) {
	    me = new SlowMapiDataApp( session );
	    // The new instance is stored in the session-scope session rather than the one passed in,
	    // so later lookups in that scope reuse it.
	    session.getSessionFromScope( "session" ).setVariable( "software/" + className , me);
	}
	
	return me;
    }

    public static XmlObject getDefaultContactsFolderID(Session session)
    {
	// Wraps the folder id in a tagless XmlObject so callers get it back as XML text.
	return new XmlObject(null, getInstance(session).getContactsService().getDefaultFolderID());
    }

    public static void refreshContactsFolders(Session session, XmlObject data)
    {
	getInstance(session).getContactsService().refreshFolders(data);
    }

    public static void refreshContactsInFolder(Session session, XmlObject folder)
    {
	getInstance(session).getContactsService().refreshInFolder(folder);
    }

    public static void saveContact(Session session, XmlObject contact)
    {
	getInstance(session).getContactsService().save(contact);
    }


    public static XmlObject getDefaultNotesFolderID(Session session)
    {
	return new XmlObject(null, getInstance(session).getNotesService().getDefaultFolderID());
    }

    public static void refreshNotesFolders(Session session, XmlObject data)
    {
	getInstance(session).getNotesService().refreshFolders(data);
    }

    public static void refreshNotesInFolder(Session session, XmlObject folder)
    {
	getInstance(session).getNotesService().refreshInFolder(folder);
    }

    public static void saveNote(Session session, XmlObject note)
    {
	getInstance(session).getNotesService().save(note);
    }


    public static XmlObject getDefaultEmailFolderID(Session session)
    {
	// Gives the text "default", the id set by MapiService.
	return new XmlObject(null, getInstance(session).getEmailService().getDefaultFolderID());
    }

    public static void refreshEmailFolders(Session session, XmlObject data)
    {
	// Replaces the contents of data with a single default folder element.
	getInstance(session).getEmailService().refreshFolders(data);
    }

    public static void refreshEmailInFolder(Session session, XmlObject folder)
    {
	// Refreshes that folder's messages. If the folder is already being refreshed, the call returns
	// without doing anything.
	getInstance(session).getEmailService().refreshInFolder(folder);
    }

    public static XmlObject sendEmail(Session session, XmlObject email)
    {
	return getInstance(session).getEmailService().send(email);
    }


    public static void refreshTopLevelFileFolders(Session session, XmlObject parent) 
    { 
	getInstance(session).getFilesService().refreshFolders(parent);
    }

    public static void refreshFilesInFolder(Session session, XmlObject folder)
    {
	getInstance(session).getFilesService().refreshInFolder(folder);
    }

    /**
     * Returns false for every non-null argument, including "save"; a null argument throws from
     * equalsIgnoreCase.
     */
    public static boolean supports(String what)
    {
	if ( what.equalsIgnoreCase("save") )
	    return false;
	else
	    return false;
    }
    
}
