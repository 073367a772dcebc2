/*
 * Filters contact records held as children of an XmlObject and returns a new "pwpaml" object
 * holding the matches. process keeps records whose LastName starts with the firstLetter session
 * variable and whose text contains the contains variable. multipleSearch keeps records whose
 * LastName starts with any character of multipleFirstLetter. Both rely on the prefix test in
 * recordFieldStartsWith.
 */
package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

import java.util.Enumeration;

/*
** Performs the contact search that returns the list of names starting with
** the given letter.
*/

public class Search {

    /*
    ** Returns the records whose last name starts with the 'firstLetter' variable
    ** and whose text contains the 'contains' variable.
    */

    public static XmlObject process (XmlObject addresses, Session s) {
        XmlObject retval = new XmlObject("pwpaml", null);
        String firstLetter = s.getVariable("firstLetter");
        String contains = s.getVariable("contains");
        
        // A null input gives null rather than an empty "pwpaml" result.
        if (addresses == null)
            return null;

        Enumeration records = addresses.getChildrenEnumeration();

        while (records.hasMoreElements()) {
            XmlObject thisRecord = (XmlObject) records.nextElement();
            if (usesFirstLetter(thisRecord, firstLetter) &&
                containsString(thisRecord, contains)) {
                retval.add(thisRecord);
            }
        }
        return retval;
    }
    
    public static XmlObject multipleSearch (XmlObject contacts, Session s) {
        XmlObject retval = new XmlObject("pwpaml", null);
        String firstLetters = s.getVariable("multipleFirstLetter");

        if (contacts == null)
            return null;

        Enumeration records = contacts.getChildrenEnumeration();

        while (records.hasMoreElements()) {
            XmlObject thisRecord = (XmlObject) records.nextElement();
            // A record is added once for each character it matches. The session variable must be
            // set, because calling length() on a null string throws.
            for (int i = 0; i < firstLetters.length(); i++) {
                if (usesFirstLetter(thisRecord, firstLetters.substring(i,i+1))) {
                    retval.add(thisRecord);
                }
            }
        }
        return retval;
        
    }
    
    /**
     * Case-insensitive prefix test: LastName "Doe" matches "d", and "Li" cannot match "Lia"
     * because it is shorter. A missing or empty field matches only an empty prefix.
     */
    static boolean recordFieldStartsWith(XmlObject record, String field, String start) {
        String s = record.getChildText(field);
        if (s == null || s.length() == 0)
            return start.length() == 0;
        if (s.length() < start.length())
            return false;
        return (s.substring(0, start.length()).equalsIgnoreCase(start));
    }
    
    static boolean usesFirstLetter(XmlObject record, String firstLetter) {
        if (firstLetter == null || firstLetter.equals(""))
            return true;
        return recordFieldStartsWith(record, "LastName", firstLetter);
    }

    static boolean containsString (XmlObject record, String containedString) {
        if (containedString == null || containedString.equals(""))
            return true;
        // Unlike the prefix test, this match is case-sensitive and runs over all the text in the
        // record.
        return (record.getAllText().indexOf(containedString) > -1);
    }

}
