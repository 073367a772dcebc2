/*
 * Converts an Outlook sticky note into a "note" XML element with its subject, body, categories,
 * color, entry id, and modification and creation timestamps. Dates come from COM as day counts,
 * pass through AppointmentItem.VBDateToJavaDate and are written as local year-month-day
 * hour:minute:second text. Categories are split on commas into separate elements. makeNoteItem
 * classifies any Item and keeps it only when it is a note.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.solvino.util.General;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Handles the sticky notes format
 *
 */

public class NoteItem extends Item {

	public XmlObject getDateFieldWithEol(String tag,String field) {
		DateFormat df = DateFormat.getDateInstance();
		double vbDate = Dispatch.get(this,field).toDate();
		java.util.Date d = AppointmentItem.VBDateToJavaDate(vbDate);
		// getYear counts from 1900 and getMonth from zero, so a year value of 101 prints as 2001
		// and month 0 as 1. These deprecated getters use the default time zone. The first + is
		// integer addition, done before any string join, so the year is summed rather than
		// concatenated. Each other field goes through General.toZeroedString with width 2.
		return XmlUtils.createXmlObjectWithEol(
								new XmlObject(tag,
															d.getYear()+1900 +"-"+
															General.toZeroedString((d.getMonth()+1),2) +"-"+
															General.toZeroedString(d.getDate(),2) +" "+
															General.toZeroedString(d.getHours(),2) +":"+
															General.toZeroedString(d.getMinutes(),2) +":"+
															General.toZeroedString(d.getSeconds(),2)
															));
	}


	public XmlObject getParsedCategories() {
		XmlObject retval = new XmlObject("seeker",null);
		String s = Dispatch.get(this,"Categories").toString();
		
		int commaIndex;
		// Example: "Work,Home" adds "Work" and leaves "Home" for the final check. Spaces after
		// commas are kept, and "A,,B" gives an empty category between A and B.
		while ((commaIndex = s.indexOf(',')) != -1) {
			retval.add(new XmlObject("category",s.substring(0,commaIndex)));
			s = s.substring(s.indexOf(',')+1);
		}

		// An empty Categories string or a trailing comma adds no final element.
		if (s.length() > 0) retval.add(new XmlObject("category",s));

		return retval;
	}

  public NoteItem(Dispatch i) {
    super(i);
  }





	public XmlObject toXmlObject() {
		XmlObject record = new XmlObject("note",null);

		// Subject is added without the end-of-line wrapper, unlike body, color and id.
		record.add(getFieldAsXmlObject("subject", "Subject"));
		record.add(getFieldAsXmlObjectWithEol("body", "Body"));
		record.add(getParsedCategories());

		record.add(getFieldAsXmlObjectWithEol("color", "Color"));
		record.add(getFieldAsXmlObjectWithEol("id", "EntryID"));

		// Each timestamp is nested as seeker, then date, then the named element; the second
		// argument 6 is passed through to XmlObject.add.
		record.add(new XmlObject("seeker",new XmlObject("date",getDateFieldWithEol("modified","LastModificationTime"))),6);

		record.add(new XmlObject("seeker", new XmlObject("date", getDateFieldWithEol("created","CreationTime"))),6);
		return record;
	}

	void addFieldsFromXml(XmlObject container,String tagName,String fieldName) {
		addField(fieldName,container.getText(tagName));
	}


	static NoteItem makeNoteItem(Item i) {
		// Returns null for any item whose message class is not a sticky note.
		Item putativeItem = Item.makeSpecificType(i);
		if (putativeItem instanceof NoteItem) {
			return (NoteItem) putativeItem;
		} else {
			return null;
		}
	}



  /**
   * Holds the modification and creation times as raw COM day counts, followed by the entry id;
   * toString prints this vector in the form "[modified, created, id]".
   */
  public Vector getDatesAndID() {
    Vector retval = new Vector();
    retval.add(new Double(getDateModified()));
    retval.add(new Double(getDateCreated()));
    retval.add(getID());

    return retval;
  }

  public double getDateModified() {
    return Dispatch.get(this,"LastModificationTime").toDate();
  }

	public double getDateCreated() {
    return Dispatch.get(this,"CreationTime").toDate();
  }

  public String toString() {
    return getDatesAndID().toString();
  }

	// for testing date conversion
	public static void main(String[] args) {
		DateFormat df = DateFormat.getDateInstance();
		try {
			java.util.Date d = new java.util.Date(java.util.Date.parse("07/10/96 4:5 PM, PDT"));
			d = new java.util.Date(java.util.Date.parse("17/10/01 17:14"));

			Calendar c = Calendar.getInstance();
			c.set(2001,10,20);

			DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			df2.setCalendar(c);
	  } catch (Exception e)  {
	    e.printStackTrace();
	  }
  }

}
