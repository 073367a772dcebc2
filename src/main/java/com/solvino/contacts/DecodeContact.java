package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

/*
** Takes encoded contact data and decodes it back into plain text.
**
** Encoded names have their spaces turned into '0' characters and may carry
** a leading underscore.  Decoding drops a leading underscore and turns every
** '0' back into a space.  See EncodeContact.java for the other direction.
*/

public class DecodeContact {

    public static XmlObject process(XmlObject x, Session s) {
        try {
            String out = x.getAllText();
            // Only one leading underscore is dropped. Every '0' becomes a space, digits included,
            // so "_Jane0Doe" gives "Jane Doe".
            if (out.startsWith("_"))
                out = out.substring(1);
            out = out.replace('0',' ');
            return new XmlObject(null, out);
        } catch (Exception e) {
            Message.error(e, "DecodeContact error");
            // Any failure gives an empty object instead of an exception.
            return new XmlObject();
        }
    }
}
