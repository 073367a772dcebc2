package com.solvino.util;

/** Something a session releases when it ends (see Session.addReleaseHook). */
public interface Releaseable {
	/**
	 * An exception thrown here is logged by Session.release and does not stop the other hooks.
	 */
	void release();
}
