/*
 * Returns the current Windows user name from the native layer, as a string or as a tagless
 * XmlObject.
 */
package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

/**
 * Returns the Windows user name.
 */

public class GetUserName {

    public static String getUserName() {
	return Windows.getUserName();
    }

    public static XmlObject process(XmlObject object, Session session)
    {
	// Both arguments are ignored; the result is only the user name text.
	return new XmlObject(null, getUserName());
    }

    public static void main(String[] args) {
	System.out.println(getUserName());
    }

}
