package com.solvino.userapp;

/**
 * Unchecked, so callers of the ServiceProvider getters are not forced to catch it.
 */
public class ServiceUnavailableException extends RuntimeException{
	/**
	 * Constructs a <code>ServiceUnavailableException</code> with no
	 *  detail message.
	 */
	public ServiceUnavailableException() {
	}

	/**
	 * Constructs a <code>ServiceUnavailableException</code> with the
	 * specified detail message.
	 *
	 * @param s the detail message.
	 */
	public ServiceUnavailableException(String s) {
		super(s);
	}
}
