package com.solvino.sms;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

public class MakeXML {

	/** This method returns the Smart Message as XmlObject.
	 *
	 * The first child of the "powaform" variable is looked up; the returned object is currently empty.
	 */

	public static XmlObject process(XmlObject object, Session s) {

		s.getVariableObject("powaform").getChild(0);

		// The result never depends on object; callers always get a new empty XmlObject.
		return new XmlObject();
	}

	public MakeXML() {
	}
}
