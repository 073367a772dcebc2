/*
 * Wraps an Outlook folders collection and walks it with getFirst and then getNext until either
 * returns null. toString prints the whole subtree by asking each child folder to print itself.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for a MAPI or Outlook folders collection.
 *
 */

public class Folders extends DispatchReleaser {

  public Folders(Dispatch f) {
    super(f);
  }

  public Folders(Variant v) {
    super(v);
  }

  /**
   * Any exception while fetching or wrapping gives null, and that null is what ends the loop in
   * toString.
   */
  public MAPIFolder getNext() {
    try {
      return new MAPIFolder(Dispatch.get(this,"GetNext"));
    } catch (Exception e) {
      return null;
    }
  }

  public MAPIFolder getFirst() {
    try {
      return new MAPIFolder(Dispatch.get(this,"GetFirst"));
    } catch (Exception e) {
      return null;
    }
  }

  public int getCount() {
    return Dispatch.get(this,"Count").toInt();
	}

  public String toString() {
    return toString(0);
  }

  public String toString(int indent) {
    String retval = "";
    String indentString = "";
    for (int i = 0;i < indent;i++)
      indentString += " ";

    // Each child is printed four spaces deeper than indent and is released once its text has been
    // taken.
    for (MAPIFolder f = getFirst();f != null;f = getNext()) {
      retval += f.toString(indent+4);
      f.release();
    }

    return retval;
  }

}
