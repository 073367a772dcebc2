/*
 * Drives a HomeRelay between a local TunnelExchange and a local HTTP target, and checks that
 * requests written to the exchange's phone port reach the target through it. A relay whose
 * exchange port is closed keeps retrying and logging until it is stopped. startRelay runs the
 * relay on a daemon thread, and stopRelay sets its flag, interrupts and joins it. The @After
 * method stops relay, exchange and target in that order.
 */
package com.solvino.proxy.relay;

import static org.junit.Assert.*;

import com.solvino.proxy.util.Relay;
import com.solvino.stub.exchange.TunnelExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class HomeRelayTest {

	static final InetAddress LO = InetAddress.getLoopbackAddress();
	ServerSocket target;
	/**
	 * Counts the connections answered, so each reply shows the order in which the target saw it.
	 */
	int served = 0;
	TunnelExchange exchange;
	HomeRelay relay;
	Thread relayThread;

	void startRelay(int serverPort, int exchangePort) {
		relay = new HomeRelay("127.0.0.1", serverPort, "127.0.0.1", exchangePort, "Anna", "k1");
		relayThread = new Thread(relay);
		relayThread.setDaemon(true);
		relayThread.start();
	}

	void stopRelay() throws InterruptedException {
		relay.interruptPwpHomeRelay = true;
		relayThread.interrupt();
		// Waits at most five seconds, so a relay that does not stop cannot hold up teardown for
		// longer.
		relayThread.join(5000);
	}

	@After
	public void stop() throws Exception {
		if (relay != null) stopRelay();
		if (exchange != null) exchange.close();
		if (target != null) target.close();
	}

	/** the stand-in for the PocketHub server: answers each connection's request line with its number */
	void serve() {
		try {
			// Serves one connection at a time until target is closed in stop; then accept throws
			// and the catch ends the thread.
			while (true) try (Socket s = target.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String line = r.readLine();
				while (r.readLine().length() > 0);
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + (++served) + " " + line).getBytes());
			}
		} catch (IOException e) {
		}
	}

	String request(String path) throws IOException {
		try (Socket s = new Socket(LO, exchange.phone.getLocalPort())) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test(timeout = 20000)
	public void phoneRequestsReachServerEachThroughItsOwnRelay() throws Exception {
		target = new ServerSocket(0, 50, LO);
		new Thread(this::serve).start();
		exchange = new TunnelExchange(0, 0, 0);
		exchange.start();
		startRelay(target.getLocalPort(), exchange.register.getLocalPort());
		String a;
		while ((a = request("/a")).length() == 0) Thread.sleep(100); //until the control tunnel is up
		assertEquals("HTTP/1.0 200 OK\r\n\r\n1 GET /a HTTP/1.0", a);
		assertEquals("HTTP/1.0 200 OK\r\n\r\n2 GET /b HTTP/1.0", request("/b"));
	}

	@Test(timeout = 20000)
	public void retriesWhileExchangeIsDownUntilStopped() throws Exception {
		// Binding to port 0 and closing at once gives a local port that is very likely free, so
		// connecting to it is refused.
		ServerSocket free = new ServerSocket(0, 50, LO);
		free.close();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// The relay's messages go into a buffer so the retries can be awaited and checked; finally
		// puts the old stream back.
		System.setErr(new PrintStream(log, true));
		try {
			startRelay(8080, free.getLocalPort());
			while (!log.toString().contains("attempt number 2")) Thread.sleep(50);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Registration failed: cannot connect"));
		stopRelay();
		assertFalse(relayThread.isAlive());
		// Cleared so the @After method does not stop the already stopped relay a second time.
		relay = null;
	}

	@Test(timeout = 20000)
	public void relayStartedOnlyToExitClosesBothSockets() throws Exception {
		// Neither socket is ever connected; only their closing on exit is checked.
		Socket a = new Socket(), b = new Socket();
		Relay r = new Relay();
		r.setup(a, b);
		r.startAndExitImmediately();
		r.join();
		assertTrue(a.isClosed() && b.isClosed());
	}
}
