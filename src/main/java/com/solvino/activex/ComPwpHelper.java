package com.solvino.activex;

import com.jacob.com.Dispatch;
import com.solvino.util.Message;

/** Creates the COM application a wrapper class names in its static PROGID. */
public class ComPwpHelper {

	/** the wrapper (public constructor taking a Dispatch) of a new application, or null if it can't be had */
	public static DispatchReleaser create(Class c) {
		try {
			// The class must have a public static String PROGID and a public constructor taking a
			// Dispatch; anything that fails, the COM start included, ends in the catch.
			Dispatch d = new Dispatch((String) c.getField("PROGID").get(null));
			return (DispatchReleaser) c.getConstructor(Dispatch.class).newInstance(d);
		} catch (Throwable t) {
			Message.logWarning("Couldn't create COM object " + c.getName() + ": " + t);
			return null;
		}
	}
}
