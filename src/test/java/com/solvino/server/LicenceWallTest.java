/*
 * Exercises the request path while no licence is activated: every page answers with the update
 * page, a malformed key is normalised and refused without recording an activation, and the update
 * download fetches a file from a local HTTP server into the user's home. It also checks that the
 * about and status pages run in their own session, with status denied until login, and that a
 * request parameter named like a global setting shows only under powaform.
 */
package com.solvino.server;

import static org.junit.Assert.*;

import com.solvino.util.Registry;
import com.solvino.util.files.PocketHubPowaPath;
import com.solvino.xml.XmlObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicenceWallTest {

	static XmlObject request(UserHttpSession user, String... pairs) {
		Map params = new HashMap();
		// Pairs run name, value, name, value; an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
		return new HttpRequestSession(user, params, null).process();
	}

	static UserHttpSession user(String id) {
		// Called only for its effect; its result is dropped.
		new PocketHubPowaPath().get();
		return ((SessionFactoryBase) SessionFactory.getInstance()).getUserSession(id);
	}

	@Test
	public void withoutActivationEveryPageAnswersTheUpdatePage() {
		UserHttpSession user = user("wall");
		assertTrue(HttpRequestSession.dc instanceof PocketHubDoubleChecker);
		assertEquals("update", request(user, "p", "about").getTag());
		assertEquals("update", request(user, "p", "contacts/search").getTag());
	}

	@Test
	public void aWrongLicenceKeyIsRefusedAndNothingWritten() {
		XmlObject answer = request(user("key"), "p", "main/update/licence", "LicenceKey", "abcde fghij klmno");
		// Spaces in the key come back as dashes, so the key is normalised before it is judged.
		assertEquals("abcde-fghij-klmno", answer.getChildText("key"));
		assertEquals("The licence key is not valid.", answer.getChildText("approved"));
		assertFalse(Registry.getLicenceActivation());
	}

	@Test
	public void updatePageDownloadsAndRecordsItsState() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/pockethub-update.zip", x -> {
			byte[] b = "zip bytes".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			UserHttpSession user = user("download");
			File home = Files.createTempDirectory("pwp").toFile();
			user.setVariable("PWP_HOME", home.getPath());
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pockethub-update.zip";
			assertEquals("started", request(user, "p", "main/update/download", "url", url).getChildText("state"));
			// The download runs in the background: UpdateState is polled up to 100 times at 100
			// ms, about ten seconds.
			for (int i = 0; i < 100 && !"downloaded".equals(user.getVariable("UpdateState")); i++) Thread.sleep(100);
			assertEquals("downloaded", user.getVariable("UpdateState"));
			// The file lands under server/updates in the PWP_HOME set above, under the name from
			// the URL.
			File got = new File(home, "server/updates/pockethub-update.zip");
			assertEquals("zip bytes", new String(Files.readAllBytes(got.toPath())));
			// The update page then reports the downloaded file by its canonical path.
			assertEquals(got.getCanonicalPath(), request(user, "p", "main/update").getChildText("downloaded"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void aboutAndStatusAnswerInASessionOfTheirOwn() {
		UserHttpSession user = new UserHttpSession(Session.createDummySession("g"), "about");
		assertNotNull(user.runPowaFile("about").getChildText("BuildVersion"));
		// Before main/login this session is denied status; after it, the status tree includes an
		// uptime.
		assertEquals("denied", user.runPowaFile("status").getTag());
		user.runPowaFile("main/login");
		assertNotNull(user.runPowaFile("status").getChild("status/pockethub/uptime"));
	}

	@Test
	public void requestParametersNeverHideASetting() {
		Session global = ((SessionFactoryBase) SessionFactory.getInstance()).getGlobalSession();
		// The finally block deletes the whole user tree again, so later tests in this JVM do not
		// see this setting.
		global.setVariable("user/server/Password", "secret");
		try {
			Map params = new HashMap();
			params.put("password", "x");
			params.put("user/server/Password", "x");
			HttpRequestSession request = new HttpRequestSession(user("shadow"), params, null);
			// The parameter appears only under powaform, and login with the password x is still
			// denied.
			assertEquals("x", request.getVariable("powaform/user/server/Password"));
			assertEquals("denied", request.runPowaFile("main/login").getTag());
		} finally {
			global.deleteVariable("user");
		}
	}
}
