package com.solvino.server;

/**
 * The check every request goes through before its page runs (HttpRequestSession.dc).
 * check calls checkLocal when nextCheck has come; nextCheck below zero means every time.
 */
public class DoubleChecker {

	public static final long CHECK_INTERVAL = 60 * 1000;

	public long nextCheck = -1;

	public synchronized void check(Session s) {
		long now = System.currentTimeMillis();
		// nextCheck starts at -1, so the first request checks. After that, checks come at most
		// once per CHECK_INTERVAL (60 000 ms) over all requests.
		if (nextCheck >= 0 && now < nextCheck) return;
		nextCheck = now + CHECK_INTERVAL;
		// nextCheck is set before checkLocal runs, so checkLocal can set it back below zero to be
		// called on the next request too.
		checkLocal(s);
	}

	/** the product's own check; may change the page to run (variable p) */
	public void checkLocal(Session s) {
	}
}
