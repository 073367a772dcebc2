/*
 * Offers only a contacts service, backed by an ActDatabase COM object. The constructor enters the
 * COM multithreaded apartment, creates the database and runs init on the database's private
 * thread. init opens the default database and builds ActContacts, so actContacts stays null until
 * init has run. release frees the database and clears the field, and StaticActProvider treats a
 * null database as a released provider. The calendar, email, notes and files queries return false,
 * and their getters throw ServiceUnavailableException.
 */
package com.solvino.userapp.act;

import com.solvino.activex.ComPwpHelper;
import com.solvino.activex.actole6.ActDatabase;
import com.solvino.server.Session;
import com.solvino.userapp.CalendarService;
import com.solvino.userapp.ContactsService;
import com.solvino.userapp.DataInterface;
import com.solvino.userapp.EmailService;
import com.solvino.userapp.FilesService;
import com.solvino.userapp.NoSuchElementException;
import com.solvino.userapp.NotesService;
import com.solvino.userapp.ServiceProvider;
import com.solvino.userapp.ServiceUnavailableException;
import com.solvino.util.PwpException;
import com.solvino.util.Releaseable;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class ActProvider implements ServiceProvider, Releaseable {

	private ActDatabase actDatabase;
	private ActContacts actContacts;
	protected Session session;
	public Session getSession() {return session;}

	public ActProvider(Session s) {
		try {
			WindowsCOM.InitMTA();
			session = s;
			actDatabase = (ActDatabase)ComPwpHelper.create(ActDatabase.class);
			if (actDatabase == null) {
				throw new PwpException("ActDatabase (COM object) is null.");
			}
			// init is looked up by name with no parameters, so it must stay public and take no
			// arguments. Otherwise this throws NoSuchMethodException, which is wrapped in
			// PwpException.
			actDatabase.runInPrivateThread(getClass().getMethod("init", new Class[] {}), this, new Object[] {});
		} catch (NoSuchMethodException e) {
			throw new PwpException(e);
		} finally {
			// Runs even when creation or init fails, balancing the InitMTA call above.
			WindowsCOM.Release();
		}
	}

	public void init() {
		actDatabase.openDefault();
		actContacts = new ActContacts(this);
	}

	public ActDatabase getActDatabase() {
		return actDatabase;
	}

	public void release() {
		getActDatabase().release();
		// After this, getActDatabase returns null, which makes StaticActProvider.getInstance build
		// a new provider instead of reusing this one.
		actDatabase = null;
	}

	public boolean hasCalendarService() {
		return false;
	}

	public CalendarService getCalendarService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public boolean hasContactsService() {
		return true;
	}

	public ContactsService getContactsService() throws ServiceUnavailableException {
		return actContacts;
	}

	public boolean hasEmailService() {
		return false;
	}

	public EmailService getEmailService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public boolean hasNotesService() {
		return false;
	}

	public NotesService getNotesService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public boolean hasFilesService() {
		return false;
	}

	public FilesService getFilesService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public int getNumberOfInterfaces() {
		return 1;
	}

	/**
	 * Index 0 is the only valid index, matching getNumberOfInterfaces returning 1. Any other index
	 * throws NoSuchElementException.
	 */
	public DataInterface getInterface(int i) throws NoSuchElementException {
		switch (i) {
			case 0: return actContacts;
			default: throw new NoSuchElementException();
		}
	}

	/**
	 * Unlike ActContacts.isAvailable, this wraps the answer as the text "true" or "false" in an
	 * XmlObject with no tag.
	 */
	public static XmlObject isAvailable() {
		if (ActDatabase.isAvailable()) {
			return new XmlObject(null, "true");
		} else {
			return new XmlObject(null, "false");
		}
	}
}
