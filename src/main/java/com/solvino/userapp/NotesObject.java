/*
 * A bare ServiceObject subtype; each constructor delegates directly to ServiceObject.
 */
package com.solvino.userapp;

import java.io.Reader;

public class NotesObject extends ServiceObject {
	public NotesObject() {
	}

	public NotesObject(String tag, Object body) {
		super(tag, body);
	}

	public NotesObject(Reader in) {
		super(in);
	}
}
