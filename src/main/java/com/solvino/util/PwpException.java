package com.solvino.util;

/** The server's own unchecked error, carrying the cause it wraps. */
public class PwpException extends RuntimeException {

	public PwpException(String message) {
		super(message);
	}

	public PwpException(Throwable cause) {
		// The message is the cause's toString; a null cause gives a null message.
		super(cause == null ? null : cause.toString(), cause);
	}

	public PwpException(Throwable cause, String message) {
		// Gives a message such as "bad MAPI date: java.text.ParseException: ...".
		super(message + ": " + cause, cause);
	}
}
