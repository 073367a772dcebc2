/*
 * Stand-in for the vendor's tunnel exchange, the peer of the home relay (com.solvino.proxy.relay.HomeRelay).
 * Register port: "register <user> <key>" (a user's first key is kept; another key gets "goodbye"), then
 * "hello?"/"hello." and "use <tunnelPort> <phonePort> <user>". Tunnel port: the relay's control tunnel
 * ("control"/"okay", then "hello?"/"hello.") and its data relays. Phone port: each connection is announced
 * with "new" on the control tunnel and joined to the next data relay that comes in (given up after 30 s).
 * Listens on loopback only.  Usage: TunnelExchange registerPort phonePort tunnelPort
 */
package com.solvino.stub.exchange;

import com.solvino.proxy.util.AutomaticInputStream;
import com.solvino.proxy.util.LineInputStreamTimed;
import com.solvino.proxy.util.Logger;
import com.solvino.proxy.util.Relay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TunnelExchange {

	public final ServerSocket register, phone, tunnel;
	final Map keys = new HashMap();
	final LinkedList waiting = new LinkedList();
	Socket control = null;

	public TunnelExchange(int registerPort, int phonePort, int tunnelPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		register = new ServerSocket(registerPort, 50, lo);
		phone = new ServerSocket(phonePort, 50, lo);
		tunnel = new ServerSocket(tunnelPort, 50, lo);
	}

	public void start() {
		listen(register);
		listen(phone);
		listen(tunnel);
		Logger.log("Exchange: register on " + register.getLocalPort() + ", phones on " + phone.getLocalPort() + ", tunnel on " + tunnel.getLocalPort());
	}

	public void close() throws IOException {
		register.close();
		phone.close();
		tunnel.close();
		synchronized (this) {
			if (control != null) control.close();
		}
	}

	/** each connection to ss is served in a thread of its own */
	void listen(final ServerSocket ss) {
		daemon(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						daemon(new Runnable() {
							public void run() {
								try {
									if (ss == register) registration(s);
									else if (ss == phone) phone(s);
									else tunnel(s);
								} catch (Exception e) {
									Logger.log("Exchange: " + e);
									close(s);
								}
							}
						});
					} catch (IOException e) {
					}
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "TunnelExchange");
		t.setDaemon(true);
		t.start();
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static void send(OutputStream out, String msg) throws IOException {
		out.write((msg + "\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	void registration(Socket s) throws Exception {
		try {
			LineInputStreamTimed in = new LineInputStreamTimed(new AutomaticInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			String[] reg = in.readLine(30000).trim().split(" ");
			boolean known;
			synchronized (this) {
				known = reg.length == 3 && reg[0].equals("register");
				if (known && !keys.containsKey(reg[1])) keys.put(reg[1], reg[2]);
				known = known && reg[2].equals(keys.get(reg[1]));
			}
			if (known) {
				send(out, "hello?");
				known = "hello.\n".equals(in.readLine(30000));
			}
			Logger.log("Exchange: registration of " + (reg.length > 1 ? reg[1] : "?") + (known ? "" : " refused"));
			send(out, known ? "use " + tunnel.getLocalPort() + " " + phone.getLocalPort() + " " + reg[1] : "goodbye");
			in.readLine(30000);
		} finally {
			close(s);
		}
	}

	void phone(Socket p) throws Exception {
		synchronized (this) {
			if (control == null) {
				Logger.log("Exchange: no home relay for phone connection");
				close(p);
				return;
			}
			send(control.getOutputStream(), "new");
			waiting.add(p);
		}
		Thread.sleep(30000);
		synchronized (this) {
			if (waiting.remove(p)) close(p);
		}
	}

	void tunnel(Socket s) throws Exception {
		Socket p = null;
		synchronized (this) {
			if (control != null && !waiting.isEmpty()) p = (Socket) waiting.removeFirst();
		}
		if (p != null) {
			Relay r = new Relay();
			r.setup(p, s);
			r.start();
			return;
		}
		LineInputStreamTimed in = new LineInputStreamTimed(new AutomaticInputStream(s.getInputStream()));
		if (!"control\n".equals(in.readLine(30000))) {
			close(s);
			return;
		}
		synchronized (this) {
			if (control != null) close(control);
			control = s;
			send(s.getOutputStream(), "okay");
		}
		Logger.log("Exchange: control tunnel open");
		try {
			while (true) {
				if ("hello?\n".equals(in.readLine(60000))) synchronized (this) {
					send(s.getOutputStream(), "hello.");
				}
			}
		} catch (IOException e) {
			Logger.log("Exchange: control tunnel closed");
		} finally {
			synchronized (this) {
				if (control == s) control = null;
			}
			close(s);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			Logger.log("usage: TunnelExchange registerPort phonePort tunnelPort");
			return;
		}
		new TunnelExchange(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2])).start();
		Thread.sleep(Long.MAX_VALUE);
	}
}
