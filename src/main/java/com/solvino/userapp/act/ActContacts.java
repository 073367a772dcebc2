/*
 * Presents the COM-backed contact database as a contacts service with a single folder whose id is
 * "default". The constructor takes the database from its provider and sorts the contacts once.
 * refreshInFolder moves the database cursor to the first record and wraps each record in a
 * ContactXmlObject, so it needs exclusive use of the cursor while it runs. Saving always throws
 * PwpException. main builds a provider with no session, runs test on the database's private
 * thread, then releases the provider and every COM object.
 */
package com.solvino.userapp.act;

import com.solvino.activex.actole6.ActDatabase;
import com.solvino.userapp.ContactsService;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class ActContacts implements ContactsService {

	private ActProvider actProvider = null;
	private ActDatabase actDatabase = null;

	public ActContacts(ActProvider actProvider) {
		this.actProvider = actProvider;
		actDatabase = actProvider.getActDatabase();
		actDatabase.sortContacts();
	}

	public static boolean isAvailable() {
		return ActDatabase.isAvailable();
	}

	public void refreshFolders(XmlObject folders) {
		XmlObject f;
		f = new XmlObject("folder", new XmlObject("name", "ACT! Contacts Database"));
		f.addAttribute("id", "default");
		folders.clearContents();
		folders.add(f);
	}

	public void refreshInFolder(XmlObject folderToRefresh) {
		folderToRefresh.clearContents();
		// The name element becomes the first child, ahead of all contacts.
		folderToRefresh.add(new XmlObject("name", "ACT! Contacts Database"));
		actDatabase.moveFirst();
		while (actDatabase.hasNext()) {
			// ContactXmlObject reads the id and basic fields from the current record, so it must
			// be built before moveNext moves the cursor.
			folderToRefresh.add(new ContactXmlObject(actDatabase));
			actDatabase.moveNext();
		}
	}

	public String getDefaultFolderID() {
		return "default";
	}

	public void save(XmlObject itemToSave) {
		throw new PwpException("ACT! save not supported");
	}

	/**
	 * Runs <code>test()</code> in the database's private thread.
	 */
	public static void main(String[] args) {
		ActProvider p = null;
		try {
			p = new ActProvider(null);
			// test is found by reflection with a single ActProvider parameter, so renaming it or
			// changing its signature ends in NoSuchMethodException, which is wrapped in
			// PwpException.
			p.getActDatabase().runInPrivateThread(ActContacts.class.getMethod("test",
					new Class[] {ActProvider.class}), null, new Object[] {p});
		} catch (NoSuchMethodException e) {
			throw new PwpException(e);
		} finally {
			try {p.release();} catch (Throwable e) {}
			WindowsCOM.ReleaseAll();
		}
	}

	public static void test(ActProvider p) {
		XmlObject xo = new XmlObject("folder", null);
		p.getContactsService().refreshInFolder(xo);
		// One is subtracted because the first child is the name element added by refreshInFolder,
		// not a contact.
		Message.message("found " + (xo.countChildren() - 1) + " contacts");
		Message.message("#3 is:\n" + xo.getChild(3).toStrictFormattedString(2));
	}
}
