package com.solvino.proxy.util;

/** a tunnel message that is not a whole line */
public class TunnelMessageException extends Exception {

	public TunnelMessageException(String s) {
		// Thrown by TunnelSocket.cleanMessage for a text that does not end in "\n".
		super(s);
	}
}
