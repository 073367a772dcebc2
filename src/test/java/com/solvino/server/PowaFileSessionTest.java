package com.solvino.server;

import static org.junit.Assert.*;

import com.solvino.xml.XmlObject;

import java.io.StringReader;

import org.junit.Test;

public class PowaFileSessionTest {

	public static XmlObject echo(XmlObject x, Session s, int n, boolean b) {
		return new XmlObject("echo", x.getAllText() + "/" + n + "/" + b + "/" + s.getVariable("who"));
	}

	static XmlObject run(Session s, String page) {
		return new PowaFileSession(s, new StringReader(page)).runInProcess();
	}

	@Test
	public void variablesAreFoundUpTheTreeAndSetInTheirScope() {
		Session user = Session.createDummySession("user");
		user.setVariable("user/server/Port", "9000");
		Session page = new PowaFileSession(user, "page");
		page.setVariable("software/Thing", new StringBuilder("java object"));
		page.setVariable("seen", "yes", "session");
		assertEquals(9000, page.getVariableInt("user/server/Port", 1));
		assertEquals(7, page.getVariableInt("user/server/Missing", 7));
		assertTrue(page.getVariable("software/Thing", 0) instanceof StringBuilder);
		assertEquals("yes", user.getVariable("seen"));
		assertSame(user, page.getSessionFromScope("session"));
		page.deleteVariable("seen");
		assertNull(user.getVariable("seen"));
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

	@Test
	public void requireStopsThePageUnlessLoggedIn() {
		UserHttpSession user = new UserHttpSession(Session.createDummyEmptySession("g"), "u1");
		String page = "<p><require><call class=\"com.solvino.server.Security\" method=\"checkSession\"/></require><ok/></p>";
		assertEquals("<denied>login required</denied>", run(user, page).toString());
		user.setVariable("security", "true");
		Security.okaySession(user);
		assertEquals("<p><ok/></p>", run(user, page).toString());
	}
}
