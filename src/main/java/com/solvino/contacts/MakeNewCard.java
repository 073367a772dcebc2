/*
 * Builds a new contact record from the edit-form session variables and appends it to the "pwpaml"
 * child of the session's "addresses" object. It also stores the same record in the session
 * variable "address_new_object". FullName is split on whitespace into FirstName, LastName and
 * FileAs, so "Jane Doe" gives FileAs "Doe, Jane".
 */
package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.xml.XmlObject;

import java.util.StringTokenizer;

public class MakeNewCard {

    /*
    ** Takes data objects and makes a new address complete with
    ** pointer to the object
    ** Puts the pointer into a variable named 'address_new_object'.
    */

    public static XmlObject process(XmlObject x, Session s) {
	try {
	    XmlObject addresses = s.getVariableObject("addresses");
	    XmlObject newAddress = new XmlObject("record", null);
	    
	    newAddress.add(new XmlObject("FullName", s.getVariable("FullName")));
	    newAddress.add(new XmlObject("HomeAddress", s.getVariable("Address")));
	    newAddress.add(new XmlObject("HomePhone", s.getVariable("Home")));
	    newAddress.add(new XmlObject("MobilePhone", s.getVariable("Mobile")));
	    newAddress.add(new XmlObject("Email", s.getVariable("Email")));
	    Message.message("adding address");

	    String fullName = s.getVariable("FullName");
	    if (fullName != null) {
		StringTokenizer st = new StringTokenizer(fullName);
		String firstName = "";
		String lastName = "";
		String fileAs = "";

		if (st.hasMoreElements()) {
		    firstName = st.nextToken();
		    newAddress.add(new XmlObject("FirstName", firstName));
		}
		if (st.hasMoreElements()) {
		    lastName = st.nextToken();
		    newAddress.add(new XmlObject("LastName", lastName));
		}
		fileAs = lastName + ", " + firstName;
		// A blank or all-whitespace name leaves both parts empty, which produces ", ", so no
		// FileAs is added.
		if (!fileAs.equals(", "))
		    newAddress.add(new XmlObject("FileAs", fileAs));
	    }

	    addresses.getChild("pwpaml").add(newAddress);
	    s.setVariable("address_new_object", newAddress);

	} catch (Exception e) {
	    throw new PwpException(e, "MakeNewCard failed");
	}

        // Success returns an empty XmlObject; callers reach the record itself through the session.
        return new XmlObject();
    }
}
