package com.solvino.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvino.sms.MakeRequest;
import com.solvino.stub.signup.SignUpServer;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.XmlObject;
import java.io.File;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterTest {

	static SignUpServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("PWS_DOMAIN", "127.0.0.1");
		File store = new File(Register.pathToCertFile());	// the store SetupSSL trusts
		store.getParentFile().mkdirs();
		// Deleted first because keytool refuses an alias that is already in the store, so each run
		// makes a new key pair.
		store.delete();
		// keytool must exit with 0; the san extension lists the IP and host name so the
		// certificate matches a connection to 127.0.0.1.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "signup", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "san=ip:127.0.0.1,dns:localhost").start().waitFor());
		server = new SignUpServer(0, store.getPath(), "secret");
		// The server was given port 0 and picked a free one; that port is published for Register.
		System.setProperty("PWS_SSL_PORT", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static Session settings() {
		Session s = Session.createDummySession("register");
		s.setVariable("user", XmlObject.fromString("<user><registration><general><name><first>Ada</first><last>Lovelace</last></name></general></registration>"
				+ "<system><access><method>tunnel</method></access></system><server><tunnel><address>ada.tunnel</address></tunnel></server></user>"));
		s.setVariable("devices", XmlObject.fromString("<devices><device><make>Nokia</make><model>6310i</model></device></devices>"));
		s.setVariable("pim", XmlObject.fromString("<pim><contacts>outlook</contacts></pim>"));
		s.setVariable("version", XmlObject.fromString("<version><build>2.0</build></version>"));
		return s;
	}

	static Session registered() {
		Session s = settings();
		// A real create against the server, so later calls have a CustomerID.
		s.setVariable("user/CustomerID", Register.createRegistration(s).getChildText("CustomerID"));
		return s;
	}

	@Test
	public void registrationIsCreatedThenUpdatedFromTheSettings() {
		Session s = settings();
		XmlObject created = s.runPowaFile("register/create").getChild("response");
		assertEquals("success", created.getChildText("status"));
		assertTrue(created.getChildText("StatusMessage").contains("Ada Lovelace"));
		s.setVariable("user/CustomerID", created.getChildText("CustomerID"));
		XmlObject updated = s.runPowaFile("register/update").getChild("response");
		assertEquals("success", updated.getChildText("status"));
		assertTrue(updated.getChildText("StatusMessage").contains("(user, devices, pim, version)"));
	}

	@Test
	public void nothingGoesOverPlainHttpWhenTheSecureLinkFails() throws Exception {
		SignUpServer plain = new SignUpServer(0);
		// A port that was just closed makes the secure link fail, while PWS_PORT points at a
		// working plain server that must not be used.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("PWS_PORT", String.valueOf(plain.getPort()));
		System.setProperty("PWS_SSL_PORT", String.valueOf(closed.getLocalPort()));
		try {
			Session s = settings();
			s.setVariable("user/CustomerID", "PH1001");
			s.setVariable("user/sms/number", "+44 7700 900123");
			// Each of these four calls must fail on the secure link and report an IOException in
			// StatusMessage.
			XmlObject[] answers = { s.runPowaFile("register/create").getChild("response"), Register.updateRegistration(s),
					Register.reserveTunnelUsername(s, "ada"), MakeRequest.getSMS(s) };
			for (int i = 0; i < answers.length; i++)
				assertTrue(answers[i].toString(), answers[i].getChildText("StatusMessage").startsWith("IOException"));
		} finally {
			// Points the secure port back at the shared server for the other tests.
			System.setProperty("PWS_SSL_PORT", String.valueOf(server.getPort()));
			plain.stop();
		}
	}

	@Test
	public void badTunnelNamesAreRefused() {
		Session s = settings();
		s.setVariable("powaform/UserName", "ada@home");
		// The at sign fails the character check, a single letter fails the length check, and
		// letters, digits, underscore and dash pass.
		XmlObject at = s.runPowaFile("register/checkname").getChild("response");
		assertEquals("error", at.getChildText("status"));
		assertTrue(at.getChildText("StatusMessage").contains("characters we do not support"));
		assertTrue(Register.checkTunnelUsername(s, "a").getChildText("StatusMessage").contains("not have enough characters"));
		assertEquals("success", Register.checkTunnelUsername(s, "ada_home-2").getChildText("status"));
	}

	@Test
	public void smsConfigurationNeedsTheMobileNumber() {
		Session s = registered();
		// Without user/sms/number the sms page reports missing mandatory parameters; once it is
		// set, getSMS succeeds.
		XmlObject missing = s.runPowaFile("register/sms").getChild("response");
		assertEquals("error", missing.getChildText("status"));
		assertTrue(missing.getChildText("StatusMessage").startsWith("One or more mandatory parameters"));
		s.setVariable("user/sms/number", "+44 7700 900123");
		XmlObject sent = MakeRequest.getSMS(s);
		assertEquals("success", sent.getChildText("status"));
	}

	@Test
	public void aCallAfterATimedOutOneGetsItsOwnAnswer() {
		// The task sleeps for params[1] milliseconds and then returns params[0].
		ThreadCaller c = new ThreadCaller(params -> {
			Thread.sleep((Integer) params[1]);
			return params[0];
		});
		// Given 50 ms for a 300 ms task, the first call answers null; the second, with 0 as its
		// timeout, must get its own result, not the late first one.
		assertNull(c.call(new Object[] { "first", 300 }, 50));
		assertEquals("second", c.call(new Object[] { "second", 600 }, 0));
	}
}
