/*
 * A ServiceObject subtype whose three constructors pass their arguments straight to ServiceObject.
 */
package com.solvino.userapp;

import java.io.Reader;

public class ContactsObject extends ServiceObject {
	public ContactsObject() {
	}

	public ContactsObject(String tag, Object body) {
		super(tag, body);
	}

	public ContactsObject(Reader in) {
		super(in);
	}
}
