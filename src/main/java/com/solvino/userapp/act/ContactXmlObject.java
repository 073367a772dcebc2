/*
 * Builds a lazily filled XML element for one contact. The constructor reads the contact id from
 * the database's current record, sets its hex form as the id attribute and adds the BASIC_FIELDS
 * children. All of this runs under a lock on the shared database object. Reading the contents goes
 * through ContactsStaticCheckerIterator, which supplies FULL_FIELDS entries that are not yet
 * marked seen. Before reading each field, it reloads the contact by its raw id, because the cursor
 * may have moved since construction.
 */
package com.solvino.userapp.act;

import com.solvino.activex.actole6.ActDatabase;
import com.solvino.util.General;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;
import com.solvino.xml.XmlObject;

import java.util.Iterator;

public class ContactXmlObject extends LazyXmlObject {
	public ActDatabase actDatabase;

	/**
	 * the contact ID
	 */
	String id = null;

	public ContactXmlObject(ActDatabase actDatabase) {
		this.actDatabase = actDatabase;
		setTag("contact");
		synchronized (actDatabase) {
			id = actDatabase.getCurrentContactField(ActDatabase.BASIC_FIELDS.get("id"));
			setAttribute("id", General.makeHexString(id));
			setBasicFields();
		}
	}

	public void setBasicFields() {
		Iterator tags = ActDatabase.BASIC_FIELDS.getTagIterator();
		Iterator fields = ActDatabase.BASIC_FIELDS.getFieldNumIterator();
		// Tags and field numbers are paired by position, and the loop stops at the end of the
		// shorter iterator.
		while (tags.hasNext() && fields.hasNext()) {
			String tag = (String)tags.next();
			int idx = ((Integer)fields.next()).intValue();
			add(new XmlObject(tag, actDatabase.getCurrentContactField(idx)), 4 | STAY_LAZY);
		}
	}

	public Iterator getContentsIterator() {
		return new ContactsStaticCheckerIterator(this, super.getContentsIterator());
	}

	public static class ContactsStaticCheckerIterator extends StaticCheckerIterator {
		/**
		 * seen[j] matches FULL_FIELDS entry j. It becomes true once that field has been produced,
		 * or once its tag has been reported through checkStatic.
		 */
		public boolean[] seen;
		private final ContactXmlObject contact;

		public ContactsStaticCheckerIterator(ContactXmlObject contact, Iterator i) {
			super(i);
			this.contact = contact;
			seen = new boolean[ActDatabase.FULL_FIELDS.size()];
			for (int j = 0; j < seen.length; ++j) {
				seen[j] = false;
			}
		}

		protected boolean hasNextStatic() {
			for (int j = 0; j < seen.length; ++j) {
				if (!seen[j]) return true;
			}
			return false;
		}

		/**
		 * Takes the lowest unseen index. For example, with seen = [true, false, false] it reads
		 * field 1, adds it to the contact, marks it seen and returns it. It returns null once
		 * every entry is seen.
		 */
		protected Object nextStatic() {
			for (int j = 0; j < seen.length; ++j) {
				if (!seen[j]) {
					String tag = ActDatabase.FULL_FIELDS.getTagAt(j);
					int idx = ActDatabase.FULL_FIELDS.getFieldNumAt(j);
					XmlObject xo = null;
					synchronized (contact.actDatabase) {
						// Moves the cursor back to this contact, because other contacts may have
						// been read since construction. The lock keeps other code that
						// synchronizes on the database from moving the cursor before the field is
						// read.
						contact.actDatabase.loadContact(-1, contact.id);
						xo = new XmlObject(tag, contact.actDatabase.getCurrentContactField(idx));
					}
					// The field is added to the contact itself, so later reads find it as an
					// ordinary child.
					contact.add(xo, 4 | STAY_LAZY);
					seen[j] = true;
					return xo;
				}
			}
			return null;
		}

		protected void checkStatic(String tag) {
			// Tags that are not in FULL_FIELDS give -1 and are ignored.
			int j = ActDatabase.FULL_FIELDS.getTagIndex(tag);
			if (j > -1) {
				seen[j] = true;
			}
		}
	}
}
