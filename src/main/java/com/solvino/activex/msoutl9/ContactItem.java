/*
 * Maps an Outlook contact to a "record" XML element by reading each Outlook property by name and
 * writing it under its own tag, with XmlUtils adding an end-of-line wrapper. A property that can't
 * be read arrives as empty text, because Item.getField logs the failure and substitutes "".
 * addFieldsFromXml goes the other way and copies text from XML into an Outlook property.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.solvino.xml.XmlObject;

public class ContactItem extends Item {

	public ContactItem(Dispatch i) {
		super(i);
	}

	public XmlObject toXmlObject() {
		XmlObject record = new XmlObject("record",null);

		// Elements appear in the order of these calls; the first argument is the XML tag and the
		// second is the Outlook property name.
		record.add(getFieldAsXmlObjectWithEol("FirstName","FirstName"));

		record.add(getFieldAsXmlObjectWithEol("LastName","LastName"));

    record.add(getFieldAsXmlObjectWithEol("FileAs","FileAs"));

		record.add(getFieldAsXmlObjectWithEol("FullName","FullName"));
		
		record.add(getFieldAsXmlObjectWithEol("HomeAddress","HomeAddress"));

		record.add(getFieldAsXmlObjectWithEol("HomePhone","HomeTelephoneNumber"));
		record.add(getFieldAsXmlObjectWithEol("MobilePhone","MobileTelephoneNumber"));

		// All three e-mail addresses use the tag "Email", so a record holds three elements with
		// that name, in Email1, Email2, Email3 order.
		record.add(getFieldAsXmlObjectWithEol("Email","Email1Address"));

		record.add(getFieldAsXmlObjectWithEol("WorkAddress","BusinessAddress"));
		record.add(getFieldAsXmlObjectWithEol("WorkPhone","BusinessTelephoneNumber"));
		record.add(getFieldAsXmlObjectWithEol("Email","Email2Address"));
		record.add(getFieldAsXmlObjectWithEol("Email","Email3Address"));
		record.add(getFieldAsXmlObjectWithEol("WorkFax","BusinessFaxNumber"));

		record.add(getFieldAsXmlObjectWithEol("HomeFax","HomeFaxNumber"));

		record.add(getFieldAsXmlObjectWithEol("URL","WebPage"));

		record.add(getFieldAsXmlObjectWithEol("JobTitle","JobTitle"));
		record.add(getFieldAsXmlObjectWithEol("Company","CompanyName"));

		return record;
	}


	public String toString() {
		try {
			return Dispatch.get(this,"FullName").toString();
		} catch (ComFailException cfe) {
		}
		return "";
	}

	/**
	 * If the tag has no text, the null value is dropped by addField with a warning and the
	 * property is left unchanged.
	 */
	void addFieldsFromXml(XmlObject container,String tagName,String fieldName) {
		addField(fieldName,container.getText(tagName));
	}

    public static void main(String[] args) {
    }
}
