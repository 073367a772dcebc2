/*
 * Every constructor here only forwards to the matching ServiceObject constructor, adding no state.
 */
package com.solvino.userapp;

import java.io.Reader;

public class EmailsObject extends ServiceObject {
	public EmailsObject() {
	}

	public EmailsObject(String tag, Object body) {
		super(tag, body);
	}

	public EmailsObject(Reader in) {
		super(in);
	}
}
