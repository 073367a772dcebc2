/*
 * Entry point into the Outlook object model that hands out wrapped folders, items and the current
 * user. A folder can be fetched by entry id, by a numeric default-folder code, or by a name that
 * OlDefaultFolders maps to a code.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for a MAPI or Outlook name space.
 * NameSpace object in outlook object model
 *
 */

public class NameSpace extends DispatchReleaser {

  public NameSpace(Dispatch i) {
    super(i);
  }

  public NameSpace(Variant v) {
    super(v);
  }

  public Recipient getCurrentUser() {
    return new Recipient(Dispatch.get(this,"CurrentUser").toDispatch());
  }

  public Item getItemFromID(String entryID) {
    // Returns a plain Item; pass it to Item.makeSpecificType to get the subclass that matches its
    // message class.
    return new Item(Dispatch.call(this,"GetItemFromID",entryID));
  }

  public MAPIFolder getFolderFromID(String entryID) {
    return new MAPIFolder(Dispatch.call(this,"GetFolderFromID",entryID));
  }

  /** get default folder (the inbox) */
  public MAPIFolder getDefaultFolder() {
    return new MAPIFolder(Dispatch.call(this,"GetDefaultFolder",
					new Variant((int) OlDefaultFolders.olFolderInbox)));
  }

  public  MAPIFolder getDefaultFolder(int whichFolder) {
    return new MAPIFolder(Dispatch.call(this,"GetDefaultFolder",new Variant(whichFolder)));
  }

  public MAPIFolder getDefaultFolder(String typeString) {
    // Any name other than inbox, contacts, calendar or notes, including null, falls back to the
    // inbox.
    return new MAPIFolder(Dispatch.call(this,"GetDefaultFolder",
					new Variant(OlDefaultFolders.matchFolderType(typeString))));
  }

  public Folders getFolders() {
    return new Folders(Dispatch.get(this,"Folders"));
  }

}
