package com.solvino.sms;

import java.io.Writer;

/** The brief for this was to provide a TAPI layer modem that could be used by the TAPI object
 * No data signals should be provided, otherwise what's the point?
 *
 * The call is set up and the data is written through native methods.
 */
public abstract class TAPIModemWriter extends Writer {
	/** Creates a TAPI modem writer on a connection to a modem.
	 *
	 * @param canonicalNumberToDial the number to dial
	 * @param modemSettings the modem settings. These are system specific requirements that are used to pass through low lecvel commands to the modem.
	 */
	public TAPIModemWriter(String canonicalNumberToDial, String modemSettings) {
		// The call is placed during construction, before any subclass constructor body runs. The
		// native library must already be loaded, or this throws UnsatisfiedLinkError.
		setupCall(canonicalNumberToDial, modemSettings);
	}
	public native void setupCall(String canonicalNumberToDial, String modemSettings);
	/**
	 * This native write(String) overrides Writer.write(String). Writer's abstract methods are
	 * still left to subclasses.
	 */
	public native void write(String dataToWrite);

}
