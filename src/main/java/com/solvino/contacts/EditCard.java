/*
 * Applies edit-form values held in session variables to one contact record under the "pwpaml"
 * child of the session's "addresses" object. process takes a fresh record when createnew is
 * "true", or else the record that findCorrectName matches by full name. It then overwrites that
 * record's fields in place and derives the name fields from FullName, so it returns null.
 */
package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.xml.XmlObject;

import java.util.Enumeration;
import java.util.StringTokenizer;

/*
** EditCard -
** Two variables involved:
** FullName contains the full name (e.g. "Jane Doe")
** createnew is "true" or "false", and determines whether a new card will be made
** (one is made as well when no card has that full name)
*/

public class EditCard {

    public static XmlObject process(XmlObject x, Session s) {
        XmlObject addresses = null;
        try {
            addresses = s.getVariableObject("addresses");
            XmlObject newAddress;
            
	    // A fresh record is appended only after it is filled, at the end of the try; the lookup
	    // path returns a record that is already in the list.
	    if ("true".equals(s.getVariable("createnew")))
		newAddress = new XmlObject("record",null);
	    else
		newAddress = findCorrectName(s.getVariable("FullName"),addresses.getChild("pwpaml"));

	    // Removing each field before adding it leaves one copy of that field when an existing
	    // record is edited.
	    newAddress.removeChild("FullName");
	    newAddress.add(new XmlObject("FullName", s.getVariable("FullName")));
	    newAddress.removeChild("HomeAddress");
	    newAddress.add(new XmlObject("HomeAddress", s.getVariable("Address")));
	    newAddress.removeChild("HomePhone");
	    newAddress.add(new XmlObject("HomePhone", s.getVariable("Home")));
	    newAddress.removeChild("MobilePhone");
	    newAddress.add(new XmlObject("MobilePhone", s.getVariable("Mobile")));
	    newAddress.removeChild("Email");
	    newAddress.add(new XmlObject("Email", s.getVariable("Email")));

	    Message.message("" + newAddress);

	    String fullName = s.getVariable("FullName");
	    if (fullName != null) {
		StringTokenizer st = new StringTokenizer(fullName);
		String firstName = "";
		String lastName = "";
		String fileAs = "";

		if (st.hasMoreElements()) {
		    firstName = st.nextToken();
		    newAddress.removeChild("FirstName");
		    newAddress.add(new XmlObject("FirstName", firstName));
		}
		if (st.hasMoreElements()) {
		    lastName = st.nextToken();
		    newAddress.removeChild("LastName");
		    newAddress.add(new XmlObject("LastName", lastName));
		}
		// "Jane Doe" gives FirstName "Jane", LastName "Doe" and FileAs "Doe, Jane". A single token
		// "Cher" gives FileAs ", Cher" and keeps any earlier LastName. A blank name gives ", " and
		// no FileAs.
		fileAs = lastName + ", " + firstName;
		if (!fileAs.equals(", ")) {
		    newAddress.removeChild("FileAs");
		    newAddress.add(new XmlObject("FileAs", fileAs));
		}
	    }

	    if ("true".equals(s.getVariable("createnew")))
		addresses.getChild("pwpaml").add(newAddress);
	    
	} catch (Exception e) {
	    throw new PwpException(e, "in EditCard");
	}

        return null;
    }

        static XmlObject findCorrectName(String nameToFind, XmlObject recordList) {
            Enumeration e = recordList.getChildrenEnumeration();
            while (e.hasMoreElements()) {
                XmlObject thisChild = (XmlObject)e.nextElement();
                // Compares trimmed names; a record without a FullName child, or a null name,
                // throws, and process wraps that in a PwpException.
                if (thisChild.getChild("FullName").getText().trim().equals(nameToFind.trim()))
                    return thisChild;
            }
                Message.message("Unexpectedly failed to find previous record for " + nameToFind);
                // With no match, an empty record is appended to the list and returned, so the
                // edits still land in the list.
                return (XmlObject) recordList.add(new XmlObject("record", null));
        }

}
