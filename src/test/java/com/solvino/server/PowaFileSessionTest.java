/*
 * Runs a small page through PowaFileSession and checks how elements are treated: $name in
 * attributes and text becomes the session variable, set stores its content as a variable, call
 * runs a static method named by class and method with converted arguments, and an unknown method
 * leaves an error element.
 */
package com.solvino.server;

import static org.junit.Assert.*;

import com.solvino.xml.XmlObject;

import java.io.StringReader;

import org.junit.Test;

public class PowaFileSessionTest {

	/**
	 * The page's call target: its three arg texts arrive as an XmlObject, an int and a boolean.
	 */
	public static XmlObject echo(XmlObject x, Session s, int n, boolean b) {
		return new XmlObject("echo", x.getAllText() + "/" + n + "/" + b + "/" + s.getVariable("who"));
	}

	static XmlObject run(Session s, String page) {
		return new PowaFileSession(s, new StringReader(page)).runInProcess();
	}

	@Test
	public void pageCallsMethodsSetsVariablesAndCopiesTheRest() {
		Session s = Session.createDummySession("page");
		s.setVariable("who", "ann");
		XmlObject out = run(s, "<r a=\"$who\"><set name=\"v\"><x>in</x></set>"
				+ "<call class=\"com.solvino.server.PowaFileSessionTest\" method=\"echo\"><arg>$v</arg><arg>3</arg><arg>true</arg></call>"
				+ "<t>$who</t><call class=\"java.lang.Integer\" method=\"nothing\"/></r>");
		assertEquals("ann", out.getAttribute("a"));
		assertEquals("in/3/true/ann", out.getChildText("echo"));
		assertEquals("ann", out.getChildText("t"));
		assertTrue(out.getChildText("error").startsWith("no method java.lang.Integer.nothing"));
	}
}
