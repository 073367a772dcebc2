package com.solvino.stub.signup;

import com.solvino.server.PocketHubServer;
import com.solvino.xml.XmlObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's sign-up server that Register and sms.MakeRequest talk to
 * (https at Register's PWS_DOMAIN, port PWS_SSL_PORT, default 8443), on 127.0.0.1. With a JKS
 * key store it serves https with that store's key (Register trusts it when the store is
 * PWP_HOME/server/jre/lib/security/pwscertsreg), else plain http. It keeps the
 * registrations and reserved tunnel names in memory and answers /powa/register/create,
 * /update, /reserve and /sms/config with <response> XML built from what it was sent.
 * Run: java com.solvino.stub.signup.SignUpServer [port, default 1977] [key store, its password]
 */
public class SignUpServer {

	HttpServer server;
	Map registrations = new HashMap();	// CustomerID -> the <data> last sent
	Map reserved = new HashMap();		// lower-case tunnel name -> CustomerID
	int nextId = 1001;

	public static void main(String[] args) throws Exception {
		SignUpServer s = new SignUpServer(args.length > 0 ? Integer.parseInt(args[0]) : 1977, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("sign-up stand-in on " + (args.length > 2 ? "https" : "http") + "://127.0.0.1:" + s.getPort() + "/powa/register/");
	}

	public SignUpServer(int port) throws Exception {
		this(port, null, null);
	}

	/** serves https with the key of the JKS store keyStore, plain http when that is null */
	public SignUpServer(int port, String keyStore, String password) throws Exception {
		InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (keyStore == null) server = HttpServer.create(at, 0);
		else {
			KeyStore ks = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(keyStore);
			try {
				ks.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(at, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/powa/register/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				SignUpServer.this.handle(ex);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) {
		try {
			Map params = new HashMap();
			PocketHubServer.addParams(params, ex.getRequestURI().getRawQuery());
			PocketHubServer.addParams(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath().substring("/powa/register/".length());
			XmlObject r;
			synchronized (this) {
				if (path.equals("create")) r = create(xml(params, "xmlfile"));
				else if (path.equals("update")) r = update(xml(params, "xmlfile"));
				else if (path.equals("reserve")) r = reserve(params);
				else if (path.equals("sms/config")) r = smsConfig(xml(params, "SendSMS"));
				else r = answer("error", "No such request: " + path);
			}
			byte[] out = r.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			try {
				os.write(out);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			System.err.println("sign-up stand-in: " + e);
		} finally {
			ex.close();
		}
	}

	static XmlObject xml(Map params, String name) {
		String s = (String) params.get(name);
		return s == null || s.trim().length() == 0 ? new XmlObject() : XmlObject.fromString(s);
	}

	static XmlObject answer(String status, String message) {
		XmlObject r = new XmlObject("response", null);
		r.add(new XmlObject("status", status));
		r.add(new XmlObject("StatusMessage", message));
		return r;
	}

	static String text(XmlObject x, String path) {
		String s = x == null ? null : x.getChildText(path);
		return s == null ? "" : s.trim();
	}

	XmlObject create(XmlObject data) {
		XmlObject user = data.getChild("user");
		String name = (text(user, "registration/general/name/first") + " " + text(user, "registration/general/name/last")).trim();
		if (name.length() == 0) return answer("error", "A registration needs the user's name.");
		String id = "PH" + nextId++;
		registrations.put(id, data);
		XmlObject r = answer("success", "Registration " + id + " created for " + name
				+ (data.getChild("version") == null ? "" : " (version " + data.getChild("version").getAllText().trim() + ")") + ".");
		r.add(new XmlObject("CustomerID", id));
		return r;
	}

	XmlObject update(XmlObject data) {
		String id = text(data, "user/CustomerID");
		if (!registrations.containsKey(id)) return answer("error", "Unknown CustomerID '" + id + "': register first.");
		registrations.put(id, data);
		String sections = "";
		for (Iterator i = data.getChildrenIterator(); i.hasNext(); )
			sections += (sections.length() == 0 ? "" : ", ") + ((XmlObject) i.next()).getTag();
		XmlObject r = answer("success", "Registration " + id + " updated (" + sections + ").");
		r.add(new XmlObject("CustomerID", id));
		return r;
	}

	XmlObject reserve(Map params) {
		String name = params.containsKey("UserName") ? (String) params.get("UserName") : "";
		String id = params.containsKey("CustomerID") ? (String) params.get("CustomerID") : "";
		XmlObject r;
		if (!registrations.containsKey(id)) r = answer("error", "Unknown CustomerID '" + id + "': register first.");
		else if (!name.matches("[A-Za-z0-9_-]{2,16}")) r = answer("error", "The User Name '" + name + "' is not allowed.");
		else if (reserved.containsKey(name.toLowerCase())) r = answer("error", "The User Name '" + name + "' is already taken - please choose another.");
		else {
			reserved.put(name.toLowerCase(), id);
			r = answer("success", "The User Name '" + name + "' is reserved for " + (params.get("first") + " " + params.get("last")).trim() + ".");
		}
		r.add(new XmlObject("value", name));
		return r;
	}

	XmlObject smsConfig(XmlObject sms) {
		String id = text(sms, "CustomerID");
		String number = text(sms, "MobileNumber");
		if (!registrations.containsKey(id)) return answer("error", "Unknown CustomerID '" + id + "': register first.");
		if (!number.matches("\\+?[0-9 ]{6,20}")) return answer("error", "Cannot send to mobile number '" + number + "'.");
		XmlObject r = answer("success", "Configuration for " + text(sms, "DeviceMake") + " " + text(sms, "DeviceModel")
				+ " (" + text(sms, "bearer") + ") sent to " + number + ".");
		XmlObject settings = (XmlObject) r.add(new XmlObject("settings", null));
		String[] fields = { "ConnectionName", "ModemNumber", "bookmark", "UserName" };
		for (int i = 0; i < fields.length; i++)
			if (text(sms, fields[i]).length() > 0) settings.add(new XmlObject(fields[i], text(sms, fields[i])));
		return r;
	}
}
