/*
 * Adds nothing to ServiceObject; its constructors forward their arguments unchanged.
 */
package com.solvino.userapp;

import java.io.Reader;

public class FilesObject extends ServiceObject {
	public FilesObject() {
	}

	public FilesObject(String tag, Object body) {
		super(tag, body);
	}

	public FilesObject(Reader in) {
		super(in);
	}
}
