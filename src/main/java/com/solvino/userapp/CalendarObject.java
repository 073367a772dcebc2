/*
 * Adds no behaviour of its own: each constructor forwards its arguments unchanged to
 * ServiceObject.
 */
package com.solvino.userapp;

import java.io.Reader;

public class CalendarObject extends ServiceObject {
	public CalendarObject() {
	}

	public CalendarObject(String tag, Object body) {
		super(tag, body);
	}

	public CalendarObject(Reader in) {
		super(in);
	}
}
