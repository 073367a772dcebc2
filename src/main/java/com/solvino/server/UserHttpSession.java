package com.solvino.server;

/** A phone user's session, kept between requests; remembers the last secure activity. */
public class UserHttpSession extends Session {

	/**
	 * Milliseconds since the epoch; 0 until setLastSecurityTime is first called.
	 */
	long lastSecurityTime = 0;

	public UserHttpSession(Session global, String id) {
		super(global, id, "session");
	}

	public long getLastSecurityTime() {
		return lastSecurityTime;
	}

	public void setLastSecurityTime() {
		lastSecurityTime = System.currentTimeMillis();
	}
}
