/*
 * Wraps one Outlook folder and exposes its name, entry id, unread count, default item type and its
 * child Items and Folders collections. toString builds a tree: a header line for this folder, then
 * its subfolders through Folders.toString, which calls back here for each child, then its items
 * indented four spaces further.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for a MAPI or Outlook folder.
 *
 */

public class MAPIFolder extends DispatchReleaser {

  public MAPIFolder(Dispatch i) {
    super(i);
  }

  public MAPIFolder(Variant v) {
    super(v);
  }

  /**
   * Any exception while reading Items gives null, and toString checks for that case.
   */
  public Items getItems() {
    try {
      return new Items(Dispatch.get(this,"Items"));
    } catch (Exception e) {
      return null;
    }
  }

  public String getName() {
    return Dispatch.get(this,"Name").toString();
  }

  public String getDescription() {
    return Dispatch.get(this,"Description").toString();
  }

  public Folders getFolders() {
    return new Folders(Dispatch.get(this,"Folders"));
  }

  // number of unread items
  public int newMessageCount() {
    return Dispatch.get(this,"UnReadItemCount").toInt();
  }

  public String getID() {
    return Dispatch.get(this,"EntryID").toString();
  }

	public int getDefaultType() {
		return Dispatch.get(this,"DefaultItemType").getInt();
	}

  protected int MAX_EMAIL = -1;

	/**
	 * Values compared against the result of getDefaultType, one for each kind of folder.
	 */
	public static final short olMailIsDefaultType = 0;
	public static final short olAppointmentIsDefaultType = 1;
	public static final short olContactIsDefaultType = 2;
	public static final short olTaskIsDefaultType = 3;
	public static final short olJournalIsDefaultType = 4;
	public static final short olNoteIsDefaultType = 5;
	public static final short olPostIsDefaultType = 6;
	public static final short olDistributionListIsDefaultType = 7;

  public void setMaxEmail(int x) {
    MAX_EMAIL = x;
  }

  public String toString() {
    return toString(0);
  }

  public String toString(int indent) {
    String retval = "";
    String indentString = "";
    Items mi = getItems();
    Folders mf = getFolders();

    for (int i = 0;i < indent;i++)
      indentString += " ";

    try {
      // Example: at indent 0, with 12 items of which 10 are recognised, the header is "Inbox (12
      // items, 10 apparent)". Computing the apparent count traverses the items once before the
      // listing below traverses them again.
      retval += indentString+getName()+" (" +
        ((mi == null) ? "null" :
         (mi.getCount()+" items, "+mi.apparentCount()+" apparent")) +
        "\n";
    } catch (NullPointerException npe) {
      retval += indentString+"Name Unknown" +
        "\n";
    }

    if (mf != null) {
      // The same indent is passed on because Folders.toString adds four for each child.
      retval += mf.toString(indent);
    }

    if (mi != null) {
      retval += mi.toString(indent+4);
    }

    return retval;
  }

}
