/*
 * Moves contact records between XML objects and Outlook items. Reads go through
 * createXmlObjectFromItem, which wraps contact-class items in a ContactXmlObject and passes any
 * other item to the parent. Writes go through save, which fetches or creates the item by its id
 * attribute, copies each mapped XML child into the named Outlook field, then saves and closes it.
 * getDefaultFolder, createXmlObjectFromItem and save each pair InitMTA with Release in a finally
 * block, and save and refreshInFolder turn the session flag on and back off around their work.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.Item;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MAPIFolder;
import com.solvino.userapp.ContactsService;
import com.solvino.util.Message;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class OutlookContacts extends OutlookService implements ContactsService {

	public OutlookContacts(WindowsOutlook winOutlook) {
		super(winOutlook);
		olItemClassType = Items.olContactItem;
		olItemInFolderType = 2;
		module = "contacts";
	}

	public MAPIFolder getDefaultFolder() {
		try {
			WindowsCOM.InitMTA();
			return windowsOutlook.getNameSpace().getDefaultFolder("contacts");
		} finally {
			WindowsCOM.Release();
		}
	}

	public XmlObject createXmlObjectFromItem(Item item) {
		try {
			WindowsCOM.InitMTA();
			// Only items whose class matches the contact class get the contact wrapper, and
			// getBasics is called on it before it is returned.
			if (item.getOlClassType()==olItemClassType) {
				ContactXmlObject cxo = new ContactXmlObject(item);
				cxo.getBasics();
				return cxo;
			} else {
				return super.createXmlObjectFromItem(item);
			}
		} finally {
			WindowsCOM.Release();
		}
	}

	public void refreshInFolder(XmlObject folder) {
		try {
			Windows.sessionActive(true);
			super.refreshInFolder(folder);
		} finally {
			Windows.sessionActive(false);
		}
	}

	public void save(XmlObject contact) {
		try {
			Windows.sessionActive(true);
			WindowsCOM.InitMTA();
			// The lookup key is the contact's id attribute, and the whole contact is passed along
			// with it.
			Item i = getOrCreateItem(contact.getAttribute("id"), contact);
			addField(i,contact,"FullName");
			addField(i,contact,"FirstName");
			addField(i,contact,"LastName");
			// In the four-argument form the Outlook field name comes first and the XML child name
			// second, so Email1Address is filled from the Email child.
			addField(i,contact,"Email1Address","Email");
			addField(i,contact,"Email2Address","Email2");
			addField(i,contact,"HomeTelephoneNumber","HomePhone");
			addField(i,contact,"MobileTelephoneNumber","MobilePhone");
			addField(i,contact,"BusinessTelephoneNumber","WorkPhone");
			addField(i,contact,"HomeFaxNumber","HomeFax");
			addField(i,contact,"BusinessFaxNumber","WorkFax");
			addField(i,contact,"HomeAddressStreet","HomeAddressStreet");
			addField(i,contact,"HomeAddressCity","HomeAddressCity");
			addField(i,contact,"HomeAddressPostalCode","HomeAddressPostalCode");
			addField(i,contact,"HomeAddressState","HomeAddressState");
			addField(i,contact,"HomeAddressCountry","HomeAddressCountry");
			addField(i,contact,"BusinessAddressStreet","WorkAddressStreet");
			addField(i,contact,"BusinessAddressCity","WorkAddressCity");
			addField(i,contact,"BusinessAddressPostalCode","WorkAddressPostalCode");
			addField(i,contact,"BusinessAddressState","WorkAddressState");
			addField(i,contact,"BusinessAddressCountry","WorkAddressCountry");
			addField(i,contact,"CompanyName","company");
			addField(i,contact,"WebPage","URL");
			addField(i,contact,"Body","Body");
			// Close comes only after save, so the copied fields are written first.
			i.save();
			i.close();
		} finally {
			// Release runs before the session flag is cleared, which is the reverse of the setup
			// order.
			WindowsCOM.Release();
			Windows.sessionActive(false);
		}
	}
	
	/**
	 * Used where the Outlook and XML names are the same, such as FirstName.
	 */
	public void addField(Item i, XmlObject xo, String field) {
		addField(i,xo,field,field);
	}

	public void addField(Item i, XmlObject xo, String olField, String xmlField) {
		String v = xo.getChildText(xmlField);
		// A null value leaves the Outlook field untouched rather than blanking it, but the log
		// line below still runs and shows null.
		if (v!=null) {
			i.addField(olField,v);
		}
		Message.message("Adding contact, field "+olField+" is "+v);
	}
}
