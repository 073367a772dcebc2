/*
 * Starts the server and answers each HTTP request with XML. main sets up the global session, the
 * page folders and the associated processes before it listens. Each request then runs on a pooled
 * thread through handle. handle finds or creates the session id and merges the query and body
 * parameters. It then runs an HttpRequestSession and sends its answer, or an error element, as
 * UTF-8 XML.
 */
package com.solvino.server;

import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.Windows;
import com.solvino.xml.XmlObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The start: the global session with the settings, the page folders (and with them the
 * licence wall), the associated processes, then HTTP on server/Port (default 8080).
 * Each request runs in the user's session (cookie PWPSESSION) and answers the page's XML.
 */
public class PocketHubServer {

	public static void main(String[] args) throws Exception {
		final SessionFactoryBase factory = (SessionFactoryBase) SessionFactory.getInstance();
		Session global = factory.getGlobalSession();
		factory.getPowaPath().get();
		Windows.startAssociatedProcesses(global);
		int port = global.getVariableInt("server/Port", 8080);
		// A backlog of 0 lets the system choose the length of the connection queue.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				PocketHubServer.handle(factory, exchange);
			}
		});
		// A cached pool gives each concurrent request its own thread, so a slow page does not hold
		// up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Message.message("PocketHub serving on port " + port + ", PWP_HOME " + General.getPwpHome());
	}

	static void handle(SessionFactoryBase factory, HttpExchange exchange) {
		try {
			String id = null;
			// One Cookie header may carry several pairs split by ';'; if PWPSESSION appears more
			// than once, the last one wins.
			List cookies = exchange.getRequestHeaders().get("Cookie");
			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				String[] c = ((String) cookies.get(i)).split(";");
				for (int j = 0; j < c.length; j++)
					if (c[j].trim().startsWith("PWPSESSION=")) id = c[j].trim().substring(11);
			}
			// A client without the cookie gets a new random id. It is sent back as a cookie so
			// that later requests reach the same user session.
			if (id == null) {
				id = General.makeRandomId(16);
				exchange.getResponseHeaders().add("Set-Cookie", "PWPSESSION=" + id);
			}
			// Insertion order is kept. A body pair replaces a query pair of the same name because
			// it is added later.
			Map params = new LinkedHashMap();
			addParams(params, exchange.getRequestURI().getRawQuery());
			XmlObject form = null;
			InputStream in = exchange.getRequestBody();
			try {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				// Only a non-blank body with an XML Content-Type becomes the posted form. Any
				// other body, such as a=1&b=2, is read as name=value pairs.
				if (type != null && type.contains("xml") && body.trim().length() > 0) form = new XmlObject(new StringReader(body));
				else addParams(params, body);
			} finally {
				in.close();
			}
			XmlObject answer;
			try {
				// A failing page becomes an error element with the exception's message and is
				// still answered with status 200.
				answer = new HttpRequestSession(factory.getUserSession(id), params, form).process();
			} catch (Exception e) {
				Message.logError(e, "request failed");
				answer = new XmlObject("error", e.getMessage());
			}
			// The declaration states UTF-8, which matches the encoding used for the bytes below.
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
			// The exact length is sent before the body, so HttpServer sends a fixed-length
			// response rather than a chunked one.
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			try {
				os.write(out);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			Message.logError(e, "cannot answer request");
		} finally {
			// The exchange is closed in every case, even when reading or writing failed.
			exchange.close();
		}
	}

	/** adds the name=value pairs of a query or form body, decoded */
	public static void addParams(Map params, String query) {
		if (query == null || query.length() == 0) return;
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			int eq = pair.indexOf('=');
			// A pair without '=' or with an empty name, such as "x" or "=1", is skipped; "a=1=2"
			// gives a the value "1=2".
			if (eq <= 0) continue;
			// Name and value are decoded separately, so an encoded '&' or '=' does not split the
			// pair, and '+' becomes a space.
			params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
