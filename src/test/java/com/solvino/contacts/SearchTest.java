/*
 * Checks that Search.process filters a list of record elements by the session's search variables:
 * a text match keeps only the matching record, and an added letter filter that no record meets
 * leaves none.
 */
package com.solvino.contacts;

import static org.junit.Assert.*;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

import org.junit.Test;

public class SearchTest {

	@Test
	public void findsByLastNameLetterAndText() {
		XmlObject list = XmlObject.fromString("<pwpaml>"
				+ "<record><FullName>Ann Smith</FullName><LastName>Smith</LastName><Email>ann@x.org</Email></record>"
				+ "<record><FullName>Bob Stone</FullName><LastName>Stone</LastName></record>"
				+ "<record><FullName>Cy Jones</FullName><LastName>Jones</LastName></record></pwpaml>");
		Session s = Session.createDummySession("search");
		s.setVariable("contains", "ann@");
		XmlObject found = Search.process(list, s);
		assertEquals(1, found.countChildren());
		assertEquals("Ann Smith", found.getChildText("record/FullName"));
		// The contains value stays set in the session, so this call applies both filters at once.
		s.setVariable("firstLetter", "x");
		assertEquals(0, Search.process(list, s).countChildren());
	}
}
