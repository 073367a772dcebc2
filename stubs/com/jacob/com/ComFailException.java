package com.jacob.com;

/** Stand-in for JACOB's com.jacob.com.ComFailException: a failed COM call. */
public class ComFailException extends RuntimeException {

	/**
	 * Extends RuntimeException directly, unlike JACOB's, whose parent is ComException.
	 */
	public ComFailException(String message) {
		super(message);
	}
}
