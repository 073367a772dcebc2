/*
 * Gives Java access to native dial-in server control and modem enumeration, with the native
 * libraries loaded once by the static initializer, where a failure is only logged. getModemsAsXml
 * turns the flat native modem array into an XML list and stores it in a static cache;
 * getModemsAsXmlCached calls it only while that cache is still null.
 */
package com.solvino.util.telephony;

import com.solvino.platform.OS;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

public class TelephonyModule {
	static {
		try {
			OS.loadLibraries();
		} catch (Exception e) {
			Message.logError(e, "Couldn't load PWPWin.DLL");
		}//try
	}//static

	public TelephonyModule() {

	}//constructor

	public static native int startPowaDialinServer();

	public static native int stopPowaDialinServer();

	public static native Object[] getModems();

	public static XmlObject getModemsAsXml() {
		try {
			// Pairs of name and line id
			String[] modemNames = (String[]) getModems();
			XmlObject result = new XmlObject("modems", null);
			for (int i = 0; i < modemNames.length / 2; i++) {
				XmlObject m = new XmlObject("modem", null);
				m.add(new XmlObject("name", modemNames[2 * i]));
				m.add(new XmlObject("LineId", modemNames[2 * i + 1]));
				result.add(m);
			}//for
			cachedModemsAsXml = result;
			return result;
		} catch (Exception e) {
			Message.logWarning("TelephonyModule unable to get modems: " + e);
			// On failure the cache holds an empty XmlObject, which is not null, so the cached
			// getter does not query again.
			cachedModemsAsXml = new XmlObject();
			return cachedModemsAsXml;
		}//try
	}//getModemsAsXml

	/**
	 * Null means not fetched yet.
	 */
	static XmlObject cachedModemsAsXml = null;

	public static XmlObject getModemsAsXmlCached() {
		if (cachedModemsAsXml == null)
			TelephonyModule.getModemsAsXml();
		return cachedModemsAsXml;
	}//getModemsAsXmlCached

	/**
	 * Prints the freshly queried modem list, then calls OS.release.
	 */
	public static void main(String[] args) {
		System.out.println("Counting modems");
		System.out.println(TelephonyModule.getModemsAsXml().toFormattedString());
		OS.release();
	}//main

}//TelephonyModule
