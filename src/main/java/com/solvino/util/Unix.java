/*
 * Returns the user's home directory from the JVM's user.home property.
 */
package com.solvino.util;

public class Unix {

	public static String getHomeDirectory() {
		return System.getProperty("user.home");
	}

}
