package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

/*
** Takes text (e.g., from an edit box) and encodes it by turning every space
** into a '0' character.  For the reverse transformation, see DecodeContact.java.
*/

public class EncodeContact {

    /**
     * Replaces every space with '0', so "Jane Doe" gives "Jane0Doe". Zeros already in the text
     * stay, and DecodeContact turns them into spaces too. A failure gives an empty object.
     */
    public static XmlObject process(XmlObject x, Session s) {
        try {
            String out = x.getAllText();
            out = out.replace(' ', '0');
            return new XmlObject(null, out);
        } catch (Exception e) {
            Message.error(e, "EncodeContact error");
            return new XmlObject();
        }
    }
}
