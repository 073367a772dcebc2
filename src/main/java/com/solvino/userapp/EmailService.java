package com.solvino.userapp;

import com.solvino.xml.XmlObject;

/** This interface is implemented by a class that implements Email, Address book, Organiser ...
 */
public interface EmailService extends DataInterface {
	/** Sends and email
	 *
	 * @param msg the message that contains the profile data taken from the envelope.
	 * @return returns a status message.
	 */
	XmlObject send(XmlObject msg);
}
