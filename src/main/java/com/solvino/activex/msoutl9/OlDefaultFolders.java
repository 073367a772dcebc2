/*
 * Outlook default-folder codes, plus a lookup from a folder name to its code, used by
 * NameSpace.getDefaultFolder.
 */
package com.solvino.activex.msoutl9;

class OlDefaultFolders {

  public static final short olFolderDeletedItems = 3;
  public static final short olFolderOutbox = 4;
  public static final short olFolderSentMail = 5;
  public static final short olFolderInbox = 6;
  public static final short olFolderCalendar = 9;
  public static final short olFolderContacts = 10;
  public static final short olFolderJournal = 11;
  public static final short olFolderNotes = 12;
  public static final short olFolderTasks = 13;
  public static final short olFolderDrafts = 16;

  /**
   * Matching ignores case, so "Calendar" gives 9; any other name, including null, gives the inbox
   * code 6.
   */
  public static short matchFolderType(String typeString) {
    if ("inbox".equalsIgnoreCase(typeString)) return olFolderInbox;
    if ("contacts".equalsIgnoreCase(typeString)) return olFolderContacts;
    if ("calendar".equalsIgnoreCase(typeString)) return olFolderCalendar;
    if ("notes".equalsIgnoreCase(typeString)) return olFolderNotes;
    return olFolderInbox;
  }
}
