/*
 * Holds the MAPI services for one session. Only email is provided: the contacts, notes and files
 * getters always throw ServiceUnavailableException. StaticMapiDataApp creates one instance per
 * session and caches it. The instance owns one MapiEmail, which keeps a back-reference to it so it
 * can reach the session's preferences.
 */
package com.solvino.userapp.slowmapi;

import com.solvino.activex.msoutl9.NameSpace;
import com.solvino.server.Session;
import com.solvino.userapp.ContactsService;
import com.solvino.userapp.DataInterface;
import com.solvino.userapp.EmailService;
import com.solvino.userapp.FilesService;
import com.solvino.userapp.NoSuchElementException;
import com.solvino.userapp.NotesService;
import com.solvino.userapp.ServiceUnavailableException;

/**
 * Data app that handles MAPI email calls.
 * It is used through StaticMapiDataApp.
 */

public class SlowMapiDataApp {

    private MapiEmail mapiEmail;
    private NameSpace nameSpace;

    public NameSpace getNameSpace() { return nameSpace; }

    public SlowMapiDataApp(Session session) 
    {
	// The session is set before the email service is built, so the service sees a set session
	// whenever it reads dataApp.session.
	this.session = session;
	this.mapiEmail = new MapiEmail(this);
    }

    protected Session session;

    public boolean hasContactsService() { return false; }
    public ContactsService getContactsService()
	throws ServiceUnavailableException
    {
	throw new ServiceUnavailableException("SlowMapiDataApp does not support contacts");
    }

    public boolean hasEmailService() { return true; }
    public EmailService getEmailService()
	throws ServiceUnavailableException
    {
	// Always returns the same MapiEmail, so its active-refresh set is shared by every caller in
	// this session.
	return mapiEmail;
    }

    public boolean hasNotesService() { return false; }
    public NotesService getNotesService()
	throws ServiceUnavailableException
    {
	throw new ServiceUnavailableException("SlowMapiDataApp does not support notes");
    }

    public boolean hasFilesService() { return false; }
    public FilesService getFilesService()
	throws ServiceUnavailableException
    {
	throw new ServiceUnavailableException("SlowMapiDataApp does not support file systems");
    }


    /**
     * Must match getInterface: index 0 is the only valid one.
     */
    public int getNumberOfInterfaces() { return 1; }
    public DataInterface getInterface(int index) 
	throws NoSuchElementException
    {
	switch ( index ) {
	// The email service is returned as a DataInterface, so the interface list and getEmailService
	// give back the same object.
	case 0: /* email service */ return mapiEmail;
	default: throw new NoSuchElementException();
	}
    }

}
