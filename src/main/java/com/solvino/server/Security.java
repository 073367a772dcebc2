/*
 * Tracks a login window for each user session. checkSession grants access only while the time
 * since the last security activity is within the timeout, and refreshes that time on success.
 * okaySession refreshes it with no check.
 */
package com.solvino.server;

import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

public class Security {

	// must login within 30 minutes (configurable)
	public static long DEFAULT_LOGIN_TIMEOUT = 1000*60*30;

	public static boolean checkSession(Session s) {
		// walk up to the enclosing user session
		while (s != null && !(s instanceof UserHttpSession)) s = s.getParent();
		if (s == null) return false;

		XmlObject securityObj = s.getVariableObject("security");
		if (securityObj == null) return false;

		long loginTimeout = DEFAULT_LOGIN_TIMEOUT;
		// A missing or unparsable server/LoginTimeout keeps the default of 1,800,000 ms. With that
		// default, activity 31 minutes ago (1,860,000 ms) expires the session.
		try { loginTimeout = Long.parseLong(s.getVariableText("server/LoginTimeout")); } catch(Throwable e) { }

		synchronized(s) {
			long lastActivity = ((UserHttpSession)s).getLastSecurityTime();
			if (lastActivity <= 0) return false;
			if (System.currentTimeMillis() - lastActivity > loginTimeout) {
				s.deleteVariable("security");
				Message.message("security session has expired after "+ General.makeTimeString(loginTimeout)+" (has been "+General.makeTimeString(System.currentTimeMillis()-lastActivity)+")");
				return false;
			}
		}
		((UserHttpSession)s).setLastSecurityTime();

		return true;
	}

	public static boolean okaySession(Session s) {
		// walk up to the enclosing user session
		while (s != null && !(s instanceof UserHttpSession)) s = s.getParent();
		if (s == null) return false;

		((UserHttpSession)s).setLastSecurityTime();
		return true;
	}
}
