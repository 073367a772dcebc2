/*
 * Wraps an Outlook items collection and walks it with getFirst and getNext, turning each entry
 * into the matching Item subclass. The two traversal methods share the collection's position, so
 * toString and apparentCount each restart it with getFirst and then read until null. addItem
 * creates a new item from an Outlook type code and wraps it the same way.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;
import com.solvino.util.Message;

/**  A wrapper for a MAPI or Outlook items collection.
 *
 */


public class Items extends DispatchReleaser {

	/**
	 * Outlook item type codes passed to addItem; olNoteItem is also Item's type code for sticky
	 * notes.
	 */
	public static final short olMailItem = 43;
	public static final short olAppointmentItem = 26;
	public static final short olContactItem = 40;
	public static final short olTaskItem = 48;
	public static final short olJournalItem = 42;
	public static final short olNoteItem = 44;
	public static final short olPostItem = 45;
	public static final short olDistributionListItem = 69;
	/**
	 * Folder codes with the same values as the matching constants in OlDefaultFolders.
	 */
	public static final short olFolderCalendar = 9;
	public static final short olFolderContacts = 10;
	public static final short olFolderDrafts = 16;
	public static final short olFolderInbox = 6;
	public static final short olFolderJournal = 11;
	public static final short olFolderNotes = 12;
	public static final short olFolderTasks = 13;

	public Items(Dispatch i) {
		super(i);
	}

	public Items(Variant v) {
		super(v);
	}

	public int getCount() {
		return Dispatch.get(this,"Count").toInt();
	}


	public Item getNext() {
		// A COM failure in GetNext itself propagates; only failures while wrapping or classifying
		// the result are caught, and they give null, which ends a traversal.
		Variant iv = Dispatch.get(this,"GetNext");
		Item i = null;
		try {
			// The Variant is first wrapped as a plain Item so it can be passed to makeSpecificType
			// as a dispatch, which then reads its MessageClass.
			i = Item.makeSpecificType(new Item(iv));
		} catch (Exception e) {
		}
		return i;
	}


	public Item getFirst() {
		Variant iv = Dispatch.get(this,"GetFirst");
		Item i = null;
		try {
			i = Item.makeSpecificType(new Item(iv));
		} catch (Exception e) {
		}
		return i;
	}

	public String toString() {
		return "Items yet to support toString";
	}

	public String toString(int indent) {
		String retval = "";
		String indentString = "";
		for (int i = 0;i < indent;i++)
			indentString += " ";

		for (Item i = getFirst();i != null;i = getNext()) {
			// UnknownItem entries are left out, and each printed item goes on its own line at the
			// given indent.
			if (! (i instanceof UnknownItem))
				retval += indentString+i.toString()+'\n';
		}

		return retval;
	}

	public Item addItem(int type) {
    Dispatch newItem = (Dispatch.call(this,"Add",new Integer(type))).toDispatch();
		// A zero pointer is only logged; the result is still passed on for classification.
		if (newItem.m_pDispatch == 0) {
			com.solvino.util.Message.logWarning("Items.addItem got a 0 m_pDispatch -- probably didn't create");
		}
		return Item.makeSpecificType(newItem);
	}

	/**
	 * Counts items whose class is recognised: for example, 5 items with 2 of unknown class give 5
	 * from getCount but 3 here. Each call runs a full traversal from getFirst.
	 */
	public int apparentCount() {
		int i = 0;
		for (Item item = getFirst();item != null;item = getNext()) {
			if (! (item instanceof UnknownItem)) {
				i++;
			}
		}
		return i;
	}


}
