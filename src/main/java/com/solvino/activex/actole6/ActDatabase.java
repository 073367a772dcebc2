package com.solvino.activex.actole6;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.solvino.activex.DispatchReleaser;
import com.solvino.util.Fields;
import com.solvino.util.PwpException;

/**  A wrapper for ACT!'s database (ACTOLE) and its contact view, a cursor over the contacts.
 *
 */

public class ActDatabase extends DispatchReleaser {

	/**
	 * ComPwpHelper.create reads this field by reflection.
	 */
	public static final String PROGID = "ACTOLE.DATABASE";

	/** numbers of ACT!'s contact fields */
	public static final int CF_UNIQUE_ID = 0;
	/**
	 * The sort key of sortContacts.
	 */
	public static final int CF_LAST_NAME = 3;

	/** the fields a contact list shows */
	public static final Fields BASIC_FIELDS = new Fields()
		.add("id",CF_UNIQUE_ID).add("FullName",1).add("LastName",CF_LAST_NAME)
		.add("WorkPhone",6).add("HomePhone",7).add("MobilePhone",8).add("Email",10);

	/** every field of a contact, in the tags of the project's contacts */
	public static final Fields FULL_FIELDS = new Fields()
		.add("FullName",1).add("FirstName",2).add("LastName",CF_LAST_NAME).add("Company",4).add("JobTitle",5)
		.add("WorkPhone",6).add("HomePhone",7).add("MobilePhone",8).add("WorkFax",9).add("Email",10)
		.add("WorkAddressStreet",11).add("WorkAddressCity",12).add("WorkAddressState",13)
		.add("WorkAddressPostalCode",14).add("WorkAddressCountry",15).add("URL",16);

	/**
	 * Set by openDefault; the cursor methods need it first.
	 */
	private Dispatch contacts = null;

	public ActDatabase(Dispatch d) {
		super(d);
	}

	/** ACT! is installed when its database object can be made */
	public static boolean isAvailable() {
		try {
			// Only a ComFailException counts as "not installed"; other failures are not caught.
			// The probe object is released at once.
			new ActDatabase(new Dispatch(PROGID)).release();
			return true;
		} catch (ComFailException e) {
			return false;
		}
	}

	/** opens the user's default database */
	public void openDefault() {
		// The default database is named by the DefaultDB property, then opened.
		Dispatch.call(this,"Open",Dispatch.get(this,"DefaultDB").toString());
		contacts = Dispatch.get(this,"Contact").toDispatch();
	}

	public void sortContacts() {
		Dispatch.call(contacts,"Sort",CF_LAST_NAME);
	}

	public void moveFirst() {
		Dispatch.call(contacts,"MoveFirst");
	}

	public void moveNext() {
		Dispatch.call(contacts,"MoveNext");
	}

	/** true while there is a current contact */
	public boolean hasNext() {
		return !Dispatch.get(contacts,"IsEOF").toBoolean();
	}

	public String getCurrentContactField(int field) {
		return Dispatch.call(contacts,"Data",field).toString();
	}

	/** makes the contact with that unique ID current */
	public void loadContact(int n, String id) {
		// Seeks only when the cursor is not already on that contact, so reading contacts in order
		// needs no Seek.
		if (!hasNext() || !id.equals(getCurrentContactField(CF_UNIQUE_ID))) {
			if (!Dispatch.call(contacts,"Seek",CF_UNIQUE_ID,id).toBoolean())
				throw new PwpException("no ACT! contact "+id);
		}
	}

	public synchronized void release() {
		// The contact view is dropped before the database itself is released.
		contacts = null;
		super.release();
	}
}
