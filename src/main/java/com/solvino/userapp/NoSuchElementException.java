package com.solvino.userapp;

/**
 * Unchecked, and separate from java.util.NoSuchElementException, so a catch clause must name this
 * one.
 */
public class NoSuchElementException extends RuntimeException{
	/**
	 * Constructs a <code>NoSuchElementException</code> with no
	 *  detail message.
	 */
	public NoSuchElementException() {
	}

	/**
	 * Constructs a <code>NoSuchElementException</code> with the
	 * specified detail message.
	 *
	 * @param s the detail message.
	 */
	public NoSuchElementException(String s) {
		super(s);
	}

	}
