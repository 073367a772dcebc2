/*
 * Bridges to MAPI mail on Windows through native methods that check availability, read the inbox
 * and send mail. getInbox turns the strings from the native inbox call into an "emails" element
 * with one "folder" named "Inbox" holding the parsed messages; getMail simply calls it. sendMail
 * accepts either comma-separated strings or an XmlObject with to, cc, subject, body and
 * attachments children, splits the lists with parseRecipientList and reports the native result.
 * The static initialiser calls Windows.init before any native method here can run.
 */
package com.solvino.email;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Windows;
import com.solvino.xml.XmlObject;

import java.util.ArrayList;
import java.util.Iterator;

/*
** Accesses email services on systems using MAPI, e.g., for Microsoft Outlook
*/

public class WindowsMapi {

    static {
        // Runs once when the class is first initialised, ahead of every native call in this class.
        Windows.init();
    }
    
    /*
    ** Returns "true" if MAPI is available and correctly installed.
    */
    static native boolean isMapiAvailable(); // returns true if MAPI is available & working
    
    /* returns true if the mapi mail object was accepted and sent properly */
    static native boolean sendMail(String[] targets, String[] ccs, String subject, String body,
        String[] attachment);
    

    /**
     * Declared to return Object[]; callers cast the result to String[] and treat each element as
     * the XML string for one message.
     */
    static native Object[] getInboxString();
    
    public static boolean isAvailable() {
        return isMapiAvailable();
    }
    
    // returns null if MAPI is not available for any reason; otherwise returns <true/>.
    public static XmlObject isAvailable(XmlObject o, Session s) {
            // Only a "true" text object or null comes back, so callers test for null rather than
            // reading a value.
            if (isAvailable()) {
                return new XmlObject(null, "true");
            } else {
                return null;
            }
    }
    
    /*
    ** Returns the Inbox as usual under other approaches.
    */
    
    public static XmlObject getMail(XmlObject o, Session s) {
        return getInbox(o, s);
    }
    
    public static XmlObject getInbox(XmlObject o, Session s) {
        String[] messageList=new String[0];
        
        try {
            // The cast sits inside the try, so both a native failure and an array that is not a
            // String[] are logged and then surface as a PwpException.
            messageList = (String[])getInboxString();
        }
        catch (Exception e) {
            Message.error("" + e + "; cannot load MAPI mail.");
            throw new PwpException(e, "cannot load MAPI mail");
        }
        
        // messageList is a nicely XML'd parse of the mail folder's messages.
        
        XmlObject retval = new XmlObject("emails", null);
        XmlObject folder = new XmlObject("folder",null);    
        retval.add(folder);
        
        folder.add(new XmlObject("name", "Inbox"));
        
        for (int i=0; i < messageList.length; i++) {
            // Null and empty entries are skipped; each remaining string is parsed as one XML
            // message and added under the Inbox folder.
            if (messageList[i] != null) {
                if (messageList[i].length() > 0) {
                    XmlObject message = XmlObject.fromString(messageList[i]);
                    folder.add(message);
                }
            }
        }
        return retval;
    }
    
    /*
    ** Send mail.
    */
    
    public static boolean sendMail(String recipientList, String ccList,
    String subject, String message, String attachmentList) {
        // All three lists go through parseRecipientList, so attachments are comma-separated as
        // well.
        boolean b = sendMail(parseRecipientList(recipientList),
            parseRecipientList(ccList),
            subject, message,
            parseRecipientList(attachmentList));
        if (b)
            Message.message("message successfully sent");
        else
            Message.message("message could not be sent (DLL returned false)");
        return b;
    }

    public static XmlObject sendMail(XmlObject x, Session session) {
        if (x == null)
            return null;

        // What attributes do we look for to send mail?
        // to, cc, body, subject, attachments

        String to = getXmlFieldSafely(x, "to");
        String cc = getXmlFieldSafely(x, "cc");
        String es = getXmlFieldSafely(x, "subject");
        String em = getXmlFieldSafely(x, "body");
        String at = getXmlFieldSafely(x, "attachments");

        Message.message("Sending message about '" + es + "' to '" + to + "';\n" + x);

        boolean b = sendMail(to, cc, es, em, at);
        // Maps the native boolean to XML: a "true" text object on success, null on failure.
        if (b) return new XmlObject(null, "true");
        return null;
    }

    /**
     * Turns a null parent, a missing child or missing text into "". parseRecipientList needs this,
     * because it calls methods on its argument without a null check.
     */
    private static String getXmlFieldSafely(XmlObject x, String s) {
        if (x == null) return "";
        XmlObject o = x.getChild(s);
        if (o == null) return "";
        String r = o.getText();
        if (r == null) return "";
        return r;
    }

    static String[] parseRecipientList(String recipientList) {
        String[] retval;
        ArrayList recipientArray = new ArrayList();        
        String list = recipientList;
        // Splits on every comma and trims each piece, so "a@x, b@y" gives {"a@x", "b@y"}.
        while (list.indexOf(',') != -1) {
            recipientArray.add(list.substring(0,list.indexOf(',')).trim());
            list = list.substring(list.indexOf(',') + 1);
        }
        recipientArray.add(list.trim());
        // An empty string or the text "null" gives an empty array instead of an array holding one
        // blank entry.
        if (!recipientList.equals("") && !recipientList.equals("null")) {
            retval = new String[recipientArray.size()];
            int i = 0;
            Iterator it = recipientArray.iterator();
            while (it.hasNext()) {
                retval[i] = (String)it.next();
                i++;
            }
        } else {
            retval = new String[0];
        }
        Message.message("Recipient list is " + retval);
        return retval;
    }
    
    /*
    ** TEST methods for the DLL (when under JNI)
    */

    public static void testGetMail(String[] args) {
        Message.resetTrace("trying");
        String[] messageList=new String[0];
        
        try {
            messageList = (String[])getInboxString();
        }
        catch (Exception e) {
            Message.trace("error: " + e);
            return;
        }
        
        Message.trace("got message list");
        
        // messageList is a nicely XML'd parse of the mail folder's messages.
        
        XmlObject retval = new XmlObject("emails", null);
        
        for (int i=0; i < messageList.length; i++) {
            if (messageList[i].length() > 0) {
                XmlObject message = new XmlObject("message", null);
                
                // The offsets 9, 6, 4 and 6 skip the opening tags "<subject>", "<from>", "<id>"
                // and "<body>". Each substring then runs up to the matching closing tag.
                message.add(new XmlObject("subject",
                    messageList[i].substring(messageList[i].indexOf("<subject>") + 9, messageList[i].indexOf("</subject>"))));
                message.add(new XmlObject("from",
                    messageList[i].substring(messageList[i].indexOf("<from>") + 6, messageList[i].indexOf("</from>"))));
                String id = messageList[i].substring(messageList[i].indexOf("<id>") + 4, messageList[i].indexOf("</id>"));
                if (!"".equals(id)) {
                    message.add(new XmlObject("id",
                        messageList[i].substring(messageList[i].indexOf("<id>") + 4, messageList[i].indexOf("</id>"))));
                } else {
                    // An empty id is stored as the text "null".
                    message.add(new XmlObject("id", "null"));
                }
                    message.add(new XmlObject("body",
                        messageList[i].substring(messageList[i].indexOf("<body>") + 6, messageList[i].indexOf("</body>"))));
                
                retval.add(message);
            }
        }
        
        Message.trace("done");
    }
    
    public static void testSendMail(String[] args) {
        // Sends the same test message four times in a row.
        sendMail("tester@mail.example", "","Hello","test","");
        sendMail("tester@mail.example", "","Hello","test","");
        sendMail("tester@mail.example", "","Hello","test","");
        sendMail("tester@mail.example", "","Hello","test","");
    }
    
    // testing method as a Java application. if MAPI is available, we will get a list of messages.
    public static void main(String[] args) {
        // Prints the returned object's text, or "null" when MAPI is unavailable.
        Message.message("Is MAPI Available: '" + isAvailable(null, null) + "'");
        testGetMail(args);
        testSendMail(args);
    }
}
