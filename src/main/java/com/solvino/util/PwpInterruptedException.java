package com.solvino.util;

/** Thrown when a sleeping or waiting server thread is interrupted (server shut down). */
public class PwpInterruptedException extends PwpException {

	/**
	 * A catch of PwpException also catches this.
	 */
	public PwpInterruptedException(Throwable cause) {
		super(cause);
	}
}
