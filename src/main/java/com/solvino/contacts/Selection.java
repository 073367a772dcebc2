package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

import java.util.Enumeration;

public class Selection {
    
    /*
    ** Checks the contact-selection object in the form sent by the user to see which if
    ** any contact have checkboxes marked off. It goes through the selected contacts and
    ** adds them to a new object named "contacts" followed by the selectField value.
    */

    public static XmlObject process(XmlObject x, Session s) {
        // Selected entries hold names with '0' for space. Zeros are turned back into spaces, but
        // no leading underscore is dropped.
        String field = s.getVariable("selectField");
        String outputString = "";
        XmlObject var;
        String varRoot = "";
        Message.message("selectField" + field);
        
        // For example, selectField "to" stores the contacts in "contactsto" and the joined emails
        // in "to".
        varRoot = "contacts" + field;
        
        XmlObject contacts = new XmlObject(varRoot, null);
        Enumeration childrenEnumeration = s.getVariableObject("addresses").getChild("pwpaml").getChildrenEnumeration();
        while (childrenEnumeration.hasMoreElements()) {
            XmlObject thisRecord = (XmlObject) childrenEnumeration.nextElement();
            XmlObject selection = s.getVariableObject("powaform").getChild("contact-selection");
                Enumeration e = selection.getChildrenEnumeration();
                while (e.hasMoreElements()) {
                    XmlObject selected = (XmlObject) e.nextElement();
                        String name = selected.getContentsString().replace('0',' ');
                            if (thisRecord.getChild("FullName").getContentsString().equals(name)) {
                                XmlObject contact = new XmlObject("contact", null);
                                // The contact is added before the Email check, so a record without
                                // Email is still listed.
                                contact.add(thisRecord.getChild("email"));
                                contact.add(thisRecord.getChild("FullName"));
                                contacts.add(contact);
                                if (thisRecord.getChild("Email") == null) continue; // no address to add
                                String email = thisRecord.getChild("Email").getContentsString();
                                // Addresses are joined with ';', as in "a;b;c".
                                if (!outputString.equals("")) email = ";" + email;
                                outputString = outputString + email;
                            }
                }
                // Set after every record, so it ends with the full list. With no records it is
                // never set.
                var = new XmlObject(field, outputString);
                s.setVariable(var, "session");
        }
        s.setVariable(contacts, "session");
        return new XmlObject();
    }
}
