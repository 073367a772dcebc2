/*
 * Provides a contacts service over native MAPI calls. The constructor fills the shared MapiService
 * fields (tag lists, module "contacts", item tag "contact"), so the inherited folder refresh and
 * expansion code produce contact elements. Basic rows come from getBasicContacts, capped by the
 * session preference. Full rows come from getFullContact by entry id. tagsFullContacts starts with
 * the same eight tags as tagsBasicContacts, so expansion can add only the extra fields.
 */
package com.solvino.userapp.mapi;

import com.solvino.userapp.ContactsService;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

public class MapiContacts  extends MapiService implements ContactsService {

	static native boolean isAvailableNativeCheck();

	/**
	 * 
	 * @return true or false
	 */
	public static XmlObject isAvailable() {
		Message.message("calling MapiContacts.isAvailableNativeCheck");
		// The native check runs only when the OS name contains "Win". Elsewhere the answer is
		// "false" without touching native code.
		if(FileSystemHelper.getOSName().indexOf("Win") != -1) {
			try { 
				if(isAvailableNativeCheck()) {
					return new XmlObject(null,"true");
				}
				else {
					return new XmlObject(null,"false");
				} 
			}
			catch(java.lang.Error e) {
				Message.logWarning("looking for MAPI contacts gave: "+e);
				return new XmlObject(null,"false");
			}
			finally { Message.message("returned"); }
		}
		else {
			return new XmlObject(null,"false");
		}
	}
	
	public static final String [] tagsBasicContacts = 
		new String [] { "entryid", "FullName", "LastName", "email", "HomePhone", "WorkPhone", "MobilePhone", "FileAs" };
	/**
	 * The first eight entries must match tagsBasicContacts, because MapiService.expandXmlObject
	 * starts reading full values at index tagsBasic.length.
	 */
	public static final String [] tagsFullContacts  = 
		new String [] { "entryid", "FullName", "LastName", "email", "HomePhone", "WorkPhone", "MobilePhone", "FileAs",
				            "FirstName",
				            "HomeAddressStreet", "HomeAddressCity", "HomeAddressPostalCode",
				            	"HomeAddressPostOfficeBox", "HomeAddressState", "HomeAddressCountry",
				            "HomeFax",
				            "WorkAddressStreet", "WorkAddressCity", "WorkAddressPostalCode",
				            	"WorkAddressPostOfficeBox", "WorkAddressState", "WorkAddressCountry",
				            "WorkFax",
				            "URL", "JobTitle", "Company", "Body"
		};

	public String getDefaultFolderName() {
		return "Windows Address Book";
	}

	public void save(XmlObject itemToSave) {
		throw new PwpException("Saving MAPI item not supported yet");
	}

	public XmlObject makeXmlObject(String[] basicStrings) {
		return super.makeXmlObject(basicStrings);
	}

	static native Object [] getBasicContacts(int max);
	static native Object [] getFullContact(String eid);


	public Object[] getBasicItemsModule() {
		// maxInFolder is re-read from the session on every call, so a changed preference applies
		// to the next refresh. It is -1 when unset.
		setMaxInFolder();
		return  getBasicContacts(maxInFolder);
	}


	public String[] getFullItemModule(String eid) {
		return (String[]) getFullContact(eid);
	}

	public MapiContacts(MapiDataApp pmda) {
		super(pmda);
		// These assignments decide which tags makeXmlObject and expandXmlObject pair with the
		// native string arrays.
		tagsBasic = tagsBasicContacts;
		tagsFull = tagsFullContacts;
		module = "contacts";
		itemTag = "contact";
	}

	/**
	 * Manual check: fetches up to 20 basic contacts, then the full rows for the first three entry
	 * ids.
	 */
	public static void main(String [] args) {
		Object [] contacts = null;
		
		contacts = getBasicContacts(20);
		Object [] contact = getFullContact(((String [])contacts[1])[0]);
		contact = getFullContact(((String [])contacts[0])[0]);
		contact = getFullContact(((String [])contacts[2])[0]);

		System.out.println("got "+contacts.length+" contacts");
		System.exit(0);
	}

}
