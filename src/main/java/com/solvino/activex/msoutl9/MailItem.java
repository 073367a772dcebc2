/*
 * Turns an Outlook mail item into a "message" XML element holding the sender, entry id, sent date,
 * subject, body and an unread flag. Sender name and address are read separately, and each stays
 * null if its COM read fails. The body goes through getField, while failures reading the entry id,
 * sent date, subject and unread flag propagate.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.solvino.xml.XmlObject;

public class MailItem extends Item {
    
    public MailItem(Dispatch i) {
	super(i);
    }
    
    /** Returns the e-mail body */
    public String getBody() {
	return Dispatch.get(this,"Body").toString();
    }
    
    /** Returns the e-mail sender's name and address */
    public XmlObject getFromObject() {
	String name = null;
	String email = null;
	
	try {
	    name = Dispatch.get(this,"SenderName").toString();
	} catch (Exception e) { }
	
	try {
	    // The sender dispatch is wrapped in a MailItem only so that its Address property can be
	    // read through Dispatch.get.
	    MailItem sender = new MailItem(Dispatch.get(this,"Sender").toDispatch());
	    email = Dispatch.get(sender,"Address").toString();
	} catch (Exception e) { }

	XmlObject x = new XmlObject("from",null);
	x.add(new XmlObject("name",name));
	x.add(new XmlObject("email",email));
	
	return x;
    }
    
    /** Returns a Xml representation of the mail */
    public XmlObject toXmlObject() {
	XmlObject message = new XmlObject("message",null);
	message.add(getFromObject());
	
	// The entry id gets an "outlook." prefix, so id X becomes "outlook.X".
	message.add(new XmlObject("id","outlook."+Dispatch.get(this,"EntryID").toString()));

	// SentOn is written as the variant's own string form, without reformatting.
	message.add(new XmlObject("date",Dispatch.get(this,"SentOn").toString()));

	message.add(new XmlObject("subject", Dispatch.get(this,"Subject").toString()));
	message.add(getFieldAsXmlObjectWithEol("body", "Body"));
	
	// The "new" element with text "empty" appears only for unread mail; read mail has no such
	// element.
	if (Dispatch.get(this,"UnRead").toBoolean())  {
	    message.add(new XmlObject("new","empty"));
	}
	return message;
    }

    /** Returns the sender's name, or an empty string */
    public String toString() {
	try {
	    return Dispatch.get(this,"SenderName").toString();
	} catch (ComFailException cfe) {
	}
	return "";
    }

}
