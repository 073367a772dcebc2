/*
 * Base wrapper for Outlook items that reads and writes named properties through COM dispatch and
 * chooses a subclass from the item's MessageClass. itemType maps the class string to a code, and
 * makeSpecificType turns that code into a MailItem, AppointmentItem, ContactItem, MeetingItem,
 * NoteItem or UnknownItem. The XML builders read through getField, which turns any failure into an
 * empty string and a logged warning.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

/**  A wrapper for a MAPI or Outlook item.
 *
 */

public class Item extends DispatchReleaser {

  /**
   * Codes returned by itemType; sticky notes use Items.olNoteItem (44) instead, which does not
   * clash with 0 to 4.
   */
  public static final int UNKNOWN_ITEM = 0;
  public static final int MAIL_ITEM = 1;
  public static final int APPOINTMENT_ITEM = 2;
  public static final int CONTACT_ITEM = 3;
  public static final int MEETING_ITEM = 4;

  public Item(Dispatch i) {
    super(i);
  }

  public Item(Variant v) {
    super(v);
  }

  public static int itemType(Dispatch i) {
    // Matching is on the whole string and ignores case, so "ipm.note" is a mail item, but a longer
    // class such as "IPM.Note.X" falls through to UNKNOWN_ITEM.
    String itemType = Dispatch.get(i,"MessageClass").toString();
    if ("IPM.Note".equalsIgnoreCase(itemType)) return MAIL_ITEM;
    if ("IPM.Appointment".equalsIgnoreCase(itemType)) return APPOINTMENT_ITEM;
    if ("IPM.Contact".equalsIgnoreCase(itemType)) return CONTACT_ITEM;
    if ("IPM.Meeting".equalsIgnoreCase(itemType)) return MEETING_ITEM;
    if ("IPM.StickyNote".equalsIgnoreCase(itemType)) return Items.olNoteItem;

    return UNKNOWN_ITEM;
  }

  public static Item makeSpecificType(Dispatch i) {
    return makeSpecificType(i,itemType(i));
  }



  public static Item makeSpecificType(Dispatch i,int type) {

    // A null dispatch gives null rather than an UnknownItem.
    if (i == null) return null;

    switch (type) {
    case MAIL_ITEM:
      return new MailItem(i);
    case APPOINTMENT_ITEM:
      return new AppointmentItem(i);
    case CONTACT_ITEM:
      return new ContactItem(i);
    case MEETING_ITEM:
      return new MeetingItem(i);
    case Items.olNoteItem:
      return new NoteItem(i);
    // Unrecognised codes are logged with the item's message class and still wrapped, so callers
    // can skip them with an instanceof UnknownItem test, as Items does.
    default:
      com.solvino.util.Message.message("unknown item: "+Dispatch.get(i,"MessageClass"));
      return new UnknownItem(i);
    }
  }

  public String getField(String field) {
    try {
      // The variant is released after it is turned into a string; any Throwable, not only a COM
      // failure, is logged and becomes "".
      Variant v = getFieldAsVariant(field);
      String result = v.toString();
      v.release();
      return result;
    } catch (Throwable t) {
      Message.logWarning("Unable to get field '"+field+"': "+t);
      return "";
    }
  }

  public Variant getFieldAsVariant(String field) {
    return Dispatch.get(this,field);
  }

  /**
   * The property name also serves as the tag.
   */
  public XmlObject getFieldAsXmlObject(String field) {
    return getFieldAsXmlObject(field,field);
  }

  public XmlObject getFieldAsXmlObject(String tag,String field) {
    return new XmlObject(tag,getField(field));
  }

  public XmlObject getFieldAsXmlObjectWithEol(String tag,String field) {
    return XmlUtils.createXmlObjectWithEol(getFieldAsXmlObject(tag,field));
  }

  public String getID() {
    return getField("EntryID");
  }

  /**
   * Null values are skipped with a warning; any other value is assigned to the named property
   * through Dispatch.put.
   */
  public void addField(String key,String value) {
		if (value == null) {
			Message.logWarning("Outlook Item.addField trying to add a null value; ignoring");
			return;
		}
    Dispatch.put(this,key,value);
  }

	/**
	 * Unlike getField, these typed readers let COM failures propagate.
	 */
	public boolean getBooleanField(String name) {
    return Dispatch.get(this,name).toBoolean();
	}

	public int getIntField(String name) {
    return Dispatch.get(this,name).toInt();
	}


  public void save() {
    Dispatch.call(this,"Save");
  }

  public void close() {
    // save mode passed to Outlook's Close
    int saveMode = 0;
    Dispatch.call(this,"Close",new Integer(saveMode));
  }

	public void delete() {
		Dispatch.call(this,"Delete");
	}

	public int getOlClassType() {
		// Outlook item class, compare with the ol*Item constants in Items
		return getIntField("Class");
	}


	public String getMessageClass() {
		// e.g. IPM.Note, IPM.Appointment, IPM.Contact, IPM.StickyNote
		return getField("MessageClass");
	}

}
