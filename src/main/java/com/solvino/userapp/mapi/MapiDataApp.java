/*
 * Holds the MAPI contacts and email services for one session. Both are built in the constructor
 * with a reference back to this object, so they can read preferences through its session field.
 * Contacts and email report as available. Notes and files report as unavailable, and their getters
 * throw ServiceUnavailableException.
 */
package com.solvino.userapp.mapi;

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
 * MapiDataApp presents the Mapi interface to the system.
 */
public class MapiDataApp {

    private MapiContacts mapiContacts;
    private MapiEmail mapiEmail;
    private NameSpace nameSpace;
    /**
     * Read by MapiService.setMaxInFolder to look up the per-module MaxInFolder preference.
     */
    protected Session session;

    public NameSpace getNameSpace() {
        return nameSpace;
    }

    public MapiDataApp(Session s) {
        session = s;
        mapiContacts = new MapiContacts(this);
        mapiEmail = new MapiEmail(this);
    }

    public boolean hasContactsService() {
        return true;
    }

    public ContactsService getContactsService()
        throws ServiceUnavailableException {
        return mapiContacts;
    }

    public boolean hasEmailService() {
        return true;
    }

    public EmailService getEmailService() throws ServiceUnavailableException {
        return mapiEmail;
    }

    public boolean hasNotesService() {
        return false;
    }

    public NotesService getNotesService() throws ServiceUnavailableException {
        throw new ServiceUnavailableException(
            "MapiDataApp does not support notes");
    }

    public boolean hasFilesService() {
        return false;
    }

    public FilesService getFilesService() throws ServiceUnavailableException {
        throw new ServiceUnavailableException(
            "MapiDataApp does not support file systems");
    }

    public int getNumberOfInterfaces() {
        return 1;
    }

    /**
     * Only index 0, the contacts service, is exposed, which matches getNumberOfInterfaces
     * returning 1. Email is reachable only through getEmailService.
     */
    public DataInterface getInterface(int which) throws NoSuchElementException {
        switch (which) {
        case 0:
            return this.mapiContacts;
        default:
            throw new NoSuchElementException();
        }
    }

}
