/*
 * Checks XmlObject parsing, printing and case-blind path lookup, its add modes, and the lazy
 * children of LazyXmlObject. Lazy is a small subclass whose contents iterator yields one extra
 * child, body, on demand and counts each fetch. This lets the last test show that a body asked for
 * by path is fetched once and then reused by loadFully.
 */
package com.solvino.xml;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class XmlObjectTest {

	@Test
	public void parsesAndPrintsXml() {
		XmlObject x = XmlObject.fromString("<a id=\"1\">\n  <B>x &amp; y</B>\n  <c/>\n</a>");
		// Whitespace between elements is dropped on parse; entities stay escaped in toString and
		// are decoded in text.
		assertEquals("<a id=\"1\"><B>x &amp; y</B><c/></a>", x.toString());
		// Lookup ignores case, so b finds B.
		assertEquals("x & y", x.getChildText("b"));
		assertEquals("x & y", x.getAllText());
		assertEquals("<B>x &amp; y</B><c/>", x.getContentsString());
		// A null tag prints its content alone, and null content prints an empty element.
		assertEquals("text<b/>", new XmlObject(null, new XmlObject(null, "text")).toString() + new XmlObject("b", null));
		assertEquals("<n>12</n>", new XmlObject("n", Long.valueOf(12)).toString());
	}

	@Test
	public void followsPathsWithoutRegardToCase() {
		XmlObject x = XmlObject.fromString("<u><server><DialUp><UserName>joe</UserName></DialUp></server></u>");
		assertEquals("joe", x.getChildText("Server/dialup/username"));
		assertNull(x.getChild("server/missing/UserName"));
		assertNull(x.getChildText("nothing"));
		assertEquals("server", x.getChild(0).getTag());
		assertNull(x.getChild(1));
	}

	@Test
	public void addModesPlaceOrReplace() {
		XmlObject x = XmlObject.fromString("<f><name>Inbox</name><read>false</read></f>");
		XmlObject count = new XmlObject("NumberOfUnreadMessages", "2");
		// Mode 0 puts the child first and returns it; 4 replaces the existing read; 4 with
		// STAY_LAZY appends to, which has no match; 1 appends last.
		assertSame(count, x.add(count, 0));
		x.add(new XmlObject("read", "true"), 4);
		x.add(new XmlObject("to", "a@b"), 4 | LazyXmlObject.STAY_LAZY);
		x.add(new XmlObject("last", null), 1);
		// Adding null returns null and leaves the element as it was.
		assertNull(x.add(null, 0));
		assertEquals("<f><NumberOfUnreadMessages>2</NumberOfUnreadMessages><name>Inbox</name><read>true</read><to>a@b</to><last/></f>", x.toString());
		XmlObject copy = new XmlObject("g", null);
		// Adding an iterator copies each item in order, so both contents strings match.
		copy.add(x.getContentsIterator(), LazyXmlObject.STAY_LAZY);
		assertEquals(x.getContentsString(), copy.getContentsString());
	}

	/** a lazy object with one field, "body", fetched on demand */
	static class Lazy extends LazyXmlObject {
		int fetches = 0;

		Lazy() {
			setTag("note");
			add(new XmlObject("subject", "s"));
		}

		public Iterator getContentsIterator(int mode) {
			// With STAY_LAZY in the mode, hasNextStatic answers false and body is never fetched.
			final boolean stayLazy = (mode & STAY_LAZY) != 0;
			return new StaticCheckerIterator(super.getContentsIterator(mode)) {
				boolean seenBody;

				// Once a body tag has been seen, hasNextStatic answers false, so no second body is
				// made.
				protected void checkStatic(String tag) {
					if (tag.equalsIgnoreCase("body")) seenBody = true;
				}

				protected boolean hasNextStatic() {
					return !stayLazy && !seenBody;
				}

				protected Object nextStatic() {
					if (!hasNextStatic()) throw new NoSuchElementException();
					seenBody = true;
					fetches++;
					// Stores the fetched body in this object with mode 4, replacing any body, so
					// later lookups find it without another fetch.
					return add(new XmlObject("body", "fetched"), 4 | STAY_LAZY);
				}
			};
		}
	}

	@Test
	public void lazyChildrenAreFetchedOnce() {
		Lazy x = new Lazy();
		// With STAY_LAZY the lookup does not fetch, so body is absent and fetches stays 0.
		assertNull(x.getChild("body", LazyXmlObject.STAY_LAZY));
		assertEquals(0, x.fetches);
		assertEquals("fetched", x.getChildText("body"));
		// loadFully finds body already present, so fetches stays at 1.
		x.loadFully();
		assertEquals("<note><subject>s</subject><body>fetched</body></note>", x.toString());
		assertEquals(1, x.fetches);
	}
}
