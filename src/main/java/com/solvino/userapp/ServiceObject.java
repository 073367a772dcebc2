/*
 * An XmlObject subtype that can be built empty, from a tag and body, or from a Reader.
 */
package com.solvino.userapp;

import com.solvino.xml.XmlObject;

import java.io.Reader;

public class ServiceObject extends XmlObject {
	public ServiceObject() {
	}

	public ServiceObject(String tag, Object body) {
		super(tag, body);
	}

	public ServiceObject(Reader in) {
		super(in);
	}
}
