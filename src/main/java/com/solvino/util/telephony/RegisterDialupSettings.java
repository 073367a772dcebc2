/*
 * Writes the dial-in telephony settings into Windows registry values under one key in
 * HKEY_LOCAL_MACHINE through Windows.setGsRegEntry, taking most values from session variables.
 * setRegistryAnalog and setRegistryISDN each write their line-specific values and the "Use CAPI"
 * flag, then call setRegistry for the shared user, caller ID, network, logging and ring values.
 * For an analog line without a configured device name, the name is looked up by line id in the
 * cached modem list of TelephonyModule. Passwords are generated and stored separately through
 * generateRandomPassword and setPassword.
 */
package com.solvino.util.telephony;

import com.solvino.server.PowaFileSession;
import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.Windows;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.security.SecureRandom;
import java.util.Random;

public class RegisterDialupSettings {
	static int HKEY_LOCAL_MACHINE = 0x80000002;
	static String key = "SOFTWARE\\PocketWatch Systems\\Telephony";

	public static void setRegistryAnalog(Session session) {
		String lineID = session.getVariable("user/server/DialUp/modem/lineID");
		// A missing line id is logged and replaced by an empty string, so the registry values are
		// still written.
		if (lineID == null) {
			Message.message("FATAL: Could not set Line ID for dialin device. Should not happen\n"
					+ "Dialin server won't work");
			lineID = "";
		}//if
		String deviceName = session.getVariable("user/server/DialUp/modem/name");

		// With no configured name, every cached modem is scanned and its LineId is compared
		// without case; the loop does not stop, so the last match wins, and a modem whose entries
		// cannot be read is skipped.
		if ((deviceName == null) || (deviceName.length() == 0)) {
			XmlObject modems = TelephonyModule.getModemsAsXmlCached();
			for (int i = 0; i < modems.countChildren(); i++)
				try {
					XmlObject m = modems.getChild(i);
					if (lineID.equalsIgnoreCase(m.getChildText("LineId")))
						deviceName = m.getChildText("name");
				} catch (Exception e) {}
			if ((deviceName != null) && (deviceName.length() > 0))
				Message.message("RegisterDialupSettings, found device " + deviceName
						+ " for line id " + lineID);
			else {
				// If no modem matched, the name falls back to an empty string, as the line id does
				// above.
				Message.message("FATAL: Could not set Device Name for dialin device. Should not happen\n"
						+ "Dialin server won't work");
				deviceName = "";
			}//if
		}//if

		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "DeviceName", deviceName);
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "LineID", lineID);
		// ==== Analog
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Use CAPI", "0");
		// The shared values are written after the analog-specific ones.
		setRegistry(session);
	}//setRegistryAnalog

	public static void setRegistryISDN(Session session) {
		// ==== ISDN
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Use CAPI", "1");
		// The MSN comes from the modem number variable, and null becomes an empty string.
		String msn = session.getVariable("user/server/DialUp/modem/number");
		if (msn == null)
			msn = "";
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "MSN", msn);
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "CIP Mask", "00000016");
		setRegistry(session);
	}//setRegistryISDN

	public static void setRegistry(Session session) {
		String username = session.getVariable("user/server/DialUp/UserName");

		// ==== Caller ID
		String callerIDNumber = session.getVariable("user/server/DialUp/CallerID/numbers/number");
		if (null == callerIDNumber)
			callerIDNumber = "";
		// Only the exact string "true" maps to "1"; null, "TRUE" or any other value gives "0".
		String callerIDSet = session.getVariable("user/server/DialUp/CallerID/activate");
		if ("true".equals(callerIDSet))
			callerIDSet = "1";
		else
			callerIDSet = "0";

		// ==== Registry Settings
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "username", username);
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Caller ID", callerIDNumber);
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Check Caller ID", callerIDSet);
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Authentication", "1");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Client IP", "192.168.197.71");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Ports", "9200-9203");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Require CHAP", "0");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Server IP", "192.168.197.70");

		// ==== Log file
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Log File Name",
				FileSystemHelper.makePwpHomePathFile("server/logs/PWTelephony.log", session));
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Log to File", "1");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Log Mask", "ffffffff");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Append to Log", "1");

		// ==== Other
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "Rings", "2");
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "CallerID Rings", "3");
	}//setRegistry

	/**
	 * Builds 16 lowercase letters from a SecureRandom: nextInt(26) yields 0 to 25, added to 'a',
	 * so 0 gives 'a' and 25 gives 'z'.
	 */
	public static String generateRandomPassword() {
		Random generator = new SecureRandom();
		String password = "";

		for (int i = 0; i < 16; i++)
			password += (char) ('a' + generator.nextInt(26));
		return password;
	}//generateRandomPassword

	public static void setPassword(String password) {
		// A null password is stored as an empty string.
		if (password == null)
			password = "";
		Windows.setGsRegEntry(HKEY_LOCAL_MACHINE, key, "password", password);
	}//setPassword

	/**
	 * Prints one generated password, then runs setRegistry with a newly built PowaFileSession.
	 */
	public static void main(String[] arguments) {
		System.out.println(generateRandomPassword());
		setRegistry(new PowaFileSession(null, "testme"));
	}//main
}//RegisterDialupSettings
